/*
 * Keeps paired Macs as a JSON array, a newest-first text log and an enabled flag in the private
 * "oeffner" preferences. Each call opens the preferences again from the given Context. Writes use
 * apply(), so later reads in this process see them at once. note and clearLog call every listener
 * after writing.
 */
package local.oeffner.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

// MARK: - Aufbewahrung und Protokoll

/** Gekoppelte Macs, Einstellungen und Protokoll in SharedPreferences. */
object Store {
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("oeffner", Context.MODE_PRIVATE)

    /**
     * One corrupt entry makes the whole list empty rather than partial.
     */
    fun macs(ctx: Context): List<PairedMac> = try {
        val a = JSONArray(prefs(ctx).getString("macs", "[]"))
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            // An address stored as "" is read back as null, mirroring saveMacs.
            PairedMac(UUID.fromString(it.getString("id")), it.getString("name"),
                      it.optString("address").ifEmpty { null })
        }
    } catch (e: Exception) { emptyList() }

    fun saveMacs(ctx: Context, list: List<PairedMac>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("id", it.id.toString()).put("name", it.name)
                                .put("address", it.address ?: "")) }
        // Replaces the whole stored list, so callers pass the complete updated list.
        prefs(ctx).edit().putString("macs", a.toString()).apply()
    }

    /**
     * An empty or absent log gives an empty list.
     */
    fun log(ctx: Context): List<String> =
        prefs(ctx).getString("log", "")!!.split("\n").filter { it.isNotEmpty() }

    /**
     * Callbacks are kept in memory only and run synchronously on the caller's thread.
     */
    val listeners = mutableListOf<() -> Unit>()

    fun note(ctx: Context, s: String) {
        // The timestamp has day, month and time but no year, followed by two spaces and the text.
        val line = SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT).format(Date()) + "  " + s
        // The new line goes first and the list is capped at 300. With 300 stored, the oldest entry
        // is dropped.
        val entries = (listOf(line) + log(ctx)).take(300)
        prefs(ctx).edit().putString("log", entries.joinToString("\n")).apply()
        listeners.forEach { it() }
    }
    fun clearLog(ctx: Context) { prefs(ctx).edit().remove("log").apply(); listeners.forEach { it() } }

    var enabled: Boolean = true
    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", true)
    fun setEnabled(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("enabled", v).apply()
}
