/*
 * Checks the pure rules without any network: Persian number formatting, the cache's stored form,
 * and how saved symbol lists are cleaned.
 */
package ir.fenvilio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun persianFormatting() {
        assertEquals("۱٬۲۳۴٫۵", toFa("1,234.5"))
        assertEquals("۶۱٬۲۳۵", fmtPrice(61234.6, "USD"))
        // USD is rounded to a whole number, while XAUUSD gets a dollar sign and two decimals.
        assertEquals("$۲٬۳۴۵٫۶۸", fmtPrice(2345.678, "XAUUSD"))
        assertEquals("▼ ۱٫۲۳٪", fmtPct(-1.234))
        assertEquals("▲ ۰٫۵۰٪", fmtPct(0.5))
        assertEquals("• ۰٫۰۰٪", fmtPct(0.0))
    }

    @Test
    fun cacheRoundTripsAndRejectsShortPrices() {
        val data = MarketData(
            linkedMapOf("EUR" to (70000.0 to -0.4), "USD" to (61234.0 to 1.5)),
            mapOf("USD" to listOf(60000.0, 61234.0)), 1_700_000_000_000L, offline = true,
        )
        Prefs.saveCache(app, data)
        val back = Prefs.loadCache(app)!!
        // The offline flag is not stored, and the insertion order of prices survives the round
        // trip.
        assertEquals(data.copy(offline = false), back)
        assertEquals(listOf("EUR", "USD"), back.prices.keys.toList())

        // A price entry missing its change value makes the whole cache unreadable rather than
        // partly loaded.
        app.getSharedPreferences("fenvilio_widget", 0).edit()
            .putString("cache", """{"prices":{"USD":[61234]},"sparks":{},"time":1}""").apply()
        assertNull(Prefs.loadCache(app))
    }

    @Test
    fun symbolsDropUnknownAndFallBackToDefaults() {
        assertEquals(DEFAULT_SYMBOLS, Prefs.symbols(app, 1))
        Prefs.setSymbols(app, 1, listOf("NOPE", "EUR", "USD"))
        assertEquals(listOf("EUR", "USD"), Prefs.symbols(app, 1))
        // A list holding only unknown symbols ends up empty and falls back to the defaults.
        Prefs.setSymbols(app, 1, listOf("NOPE"))
        assertEquals(DEFAULT_SYMBOLS, Prefs.symbols(app, 1))
    }
}
