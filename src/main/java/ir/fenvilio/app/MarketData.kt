/*
 * A snapshot of per-symbol price pairs, per-symbol spark series and a timestamp, with a JSON round
 * trip that Prefs uses for its cache. toJson writes each pair as a two-element array and each
 * series as an array. fromJson reads them back into ordered maps. The offline flag is not written,
 * so a decoded snapshot always has offline = false.
 */
package ir.fenvilio.app

import org.json.JSONArray
import org.json.JSONObject

data class MarketData(
    val prices: Map<String, Pair<Double, Double>>,
    val sparks: Map<String, List<Double>>,
    val time: Long,
    val offline: Boolean = false,
) {
    fun toJson(): String {
        val p = JSONObject()
        prices.forEach { (k, v) ->
            p.put(k, JSONArray().put(v.first).put(v.second))
        }
        val s = JSONObject()
        sparks.forEach { (k, v) -> s.put(k, JSONArray(v)) }
        return JSONObject().put("prices", p).put("sparks", s).put("time", time).toString()
    }

    companion object {
        /**
         * Malformed input, a missing key or an array shorter than two makes org.json throw here;
         * Prefs.loadCache turns that into null.
         */
        fun fromJson(str: String): MarketData {
            val o = JSONObject(str)
            val p = o.getJSONObject("prices")
            val prices = linkedMapOf<String, Pair<Double, Double>>()
            p.keys().asSequence().forEach { k ->
                val a = p.getJSONArray(k)
                prices[k] = a.getDouble(0) to a.getDouble(1)
            }
            val s = o.getJSONObject("sparks")
            val sparks = linkedMapOf<String, List<Double>>()
            s.keys().asSequence().forEach { k ->
                val a = s.getJSONArray(k)
                sparks[k] = (0 until a.length()).map { a.getDouble(it) }
            }
            return MarketData(prices, sparks, o.getLong("time"))
        }
    }
}
