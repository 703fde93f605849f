/*
 * Wraps one private SharedPreferences file that stores two things: each widget's symbol list under
 * "symbols_<id>" as comma-joined codes, and a single shared MarketData cache.
 */
package ir.fenvilio.app

import android.content.Context
import android.content.SharedPreferences

// ذخیرهٔ علامت‌های هر ویجت + کش آخرین داده.
object Prefs {
    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("fenvilio_widget", Context.MODE_PRIVATE)

    fun symbols(ctx: Context, widgetId: Int): List<String> {
        val raw = sp(ctx).getString("symbols_$widgetId", null)
        // Drops codes no longer in ASSETS. "EUR,FOO" yields [EUR], while "FOO" or an empty string
        // yields an empty list, and the next line maps that to the defaults.
        val list = raw?.split(",")?.filter { it in ASSETS }
        return list?.ifEmpty { null } ?: DEFAULT_SYMBOLS
    }

    fun setSymbols(ctx: Context, widgetId: Int, symbols: List<String>) {
        // apply() writes asynchronously, so a read right after this sees the new value in memory
        // before it reaches disk.
        sp(ctx).edit().putString("symbols_$widgetId", symbols.joinToString(",")).apply()
    }

    fun remove(ctx: Context, widgetId: Int) {
        sp(ctx).edit().remove("symbols_$widgetId").apply()
    }

    fun saveCache(ctx: Context, data: MarketData) {
        sp(ctx).edit().putString("cache", data.toJson()).apply()
    }

    /**
     * Returns null both when nothing is cached and when the stored JSON cannot be parsed.
     */
    fun loadCache(ctx: Context): MarketData? = try {
        sp(ctx).getString("cache", null)?.let { MarketData.fromJson(it) }
    } catch (_: Exception) { null }
}
