/*
 * Holds the catalogue of symbols the widget can draw, the default selection, and the helpers that
 * turn prices and percentages into Persian-digit text. ASSETS is an ordered map, so it lists
 * symbols in the order they are declared. fmtPrice and fmtPct both format with Locale.US first, so
 * the separators are always ASCII, and then pass the result through toFa to localise it.
 */
package ir.fenvilio.app

import java.util.Locale

const val MAX_SYMBOLS = 6

const val SITE = "https://prices.example"

/** How one symbol is drawn: Persian name, badge colour, glyph and shape; `usd` prices are in dollars. */
data class Asset(
    val name: String,
    val color: Int,
    val glyph: String,
    val shape: String,
    val usd: Boolean = false,
    val extra: Boolean = false,
)

val ASSETS = linkedMapOf(
    "USD" to Asset("دلار", 0xFF30D158.toInt(), "$", "circle"),
    "IR_GOLD_18K" to Asset("طلای ۱۸", 0xFFFFD60A.toInt(), "18", "bar"),
    "USDT_IRT" to Asset("تتر", 0xFF26A17B.toInt(), "₮", "circle"),
    "IR_COIN_EMAMI" to Asset("سکه امامی", 0xFFE8B923.toInt(), "ا", "coin"),
    "IR_COIN_BAHAR" to Asset("سکه بهار", 0xFFD9A520.toInt(), "ب", "coin"),
    "IR_COIN_HALF" to Asset("نیم سکه", 0xFFCF9D2A.toInt(), "½", "coin"),
    "IR_COIN_QUARTER" to Asset("ربع سکه", 0xFFC49533.toInt(), "¼", "coin"),
    "IR_COIN_1G" to Asset("سکه گرمی", 0xFFB98D3C.toInt(), "g", "coin"),
    "XAUUSD" to Asset("انس طلا", 0xFFF5C542.toInt(), "Au", "bar", usd = true),
    "OIL_BRENT" to Asset("نفت برنت", 0xFFC7A26B.toInt(), "Br", "bar", usd = true, extra = true),
    "OIL_WTI" to Asset("نفت WTI", 0xFF8E9AAF.toInt(), "WT", "bar", usd = true, extra = true),
    "EUR" to Asset("یورو", 0xFF0A84FF.toInt(), "€", "circle"),
    "GBP" to Asset("پوند", 0xFF5E5CE6.toInt(), "£", "circle"),
    "AED" to Asset("درهم", 0xFFFF9F0A.toInt(), "د", "circle"),
    "TRY" to Asset("لیر", 0xFFFF453A.toInt(), "₺", "circle"),
)

/**
 * Six entries, matching MAX_SYMBOLS; Prefs.symbols returns this list when a widget has no usable
 * saved selection.
 */
val DEFAULT_SYMBOLS = listOf("USD", "IR_GOLD_18K", "USDT_IRT", "IR_COIN_EMAMI", "XAUUSD", "EUR")

fun toFa(s: String): String = buildString {
    /**
     * Shifts each ASCII digit by its offset from '0' into the Persian digit run and swaps the
     * grouping and decimal marks; everything else passes through unchanged.
     */
    for (ch in s) when (ch) {
        in '0'..'9' -> append('۰' + (ch - '0'))
        ',' -> append('٬')
        '.' -> append('٫')
        else -> append(ch)
    }
}

/**
 * Dollar assets get two decimals and a "$" prefix; all others are rounded to whole units, so
 * 1234.5 becomes 1235, then "1,235", then "۱٬۲۳۵".
 */
fun fmtPrice(price: Double, sym: String): String =
    if (ASSETS[sym]?.usd == true) "$${toFa(String.format(Locale.US, "%,.2f", price))}"
    else toFa(String.format(Locale.US, "%,d", Math.round(price)))

/**
 * The arrow comes from the sign and the number from the absolute value: -1.234 gives "▼ ۱٫۲۳٪".
 * Zero, -0.0 and NaN all fall through to "•".
 */
fun fmtPct(p: Double): String {
    val arrow = when {
        p > 0 -> "▲"
        p < 0 -> "▼"
        else -> "•"
    }
    return "$arrow ${toFa(String.format(Locale.US, "%.2f", kotlin.math.abs(p)))}٪"
}
