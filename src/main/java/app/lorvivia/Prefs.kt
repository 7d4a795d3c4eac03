/*
 * Keeps the car settings, the language and a capped offer history as strings in one private
 * SharedPreferences file. The car is stored as JSON text and read back field by field, with each
 * missing field falling back to the Car defaults. Offers are appended to a JSON array that is
 * trimmed to the newest 150 on each write.
 */
package app.lorvivia

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Prefs {
    private const val FILE = "lorvivia"

    /**
     * Only non-null arguments are written, so passing null leaves the stored value unchanged.
     */
    fun save(ctx: Context, carJson: String?, lang: String?) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().apply {
            carJson?.let { putString("car", it) }
            lang?.let { putString("lang", it) }
        }.apply()
    }

    fun car(ctx: Context): Car {
        val json = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("car", null)
            ?: return Car()
        // A missing key or unparsable JSON yields a default Car(), and a blank currency also falls
        // back to the default.
        return try {
            val o = JSONObject(json); val d = Car()
            Car(
                fuel = o.optDouble("fuel", d.fuel),
                cons = o.optDouble("cons", d.cons),
                wear = o.optDouble("wear", d.wear),
                min = o.optDouble("min", d.min),
                hour = o.optDouble("hour", d.hour),
                cur = o.optString("cur", d.cur).takeIf { it.isNotBlank() } ?: d.cur
            )
        } catch (e: Exception) { Car() }
    }

    // ---- offer history ----
    private const val MAX_OFFERS = 150

    fun addOffer(ctx: Context, o: JSONObject) {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // If the stored history cannot be parsed, it is replaced with an empty array instead of
        // throwing.
        val arr = try { JSONArray(sp.getString("offers", "[]")) } catch (e: Exception) { JSONArray() }
        arr.put(o)
        // keep the most recent MAX_OFFERS so the list doesn't grow forever
        val start = maxOf(0, arr.length() - MAX_OFFERS)
        val keep = JSONArray()
        // With 151 entries, start is 1, so index 0 (the oldest) is dropped and 150 remain.
        for (i in start until arr.length()) keep.put(arr.get(i))
        sp.edit().putString("offers", keep.toString()).apply()
    }

    /**
     * Returns the raw JSON array text without parsing it.
     */
    fun offers(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("offers", "[]") ?: "[]"

    fun clearOffers(ctx: Context) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove("offers").apply()
    }

    fun lang(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("lang", null) ?: "en"
}
