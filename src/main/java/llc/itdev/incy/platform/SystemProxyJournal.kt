package llc.itdev.incy.platform

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Records the OS proxy settings INCY changes in [file] before changing them, and puts them back.
 *
 * Each entry is a [ProxyChange]: the user's value to put back ([ProxyChange.restored], null =
 * absent) and the value INCY left there ([ProxyChange.current]). On restore a key is put back only
 * while it still holds INCY's value, so a setting the user changed meanwhile is kept.
 * [unverifiableKeys] hold values that do not by themselves show INCY set them (a host, a port, a
 * mode); they are restored only when no other key shows the user took the settings over.
 * [pairedKeys] belong together: if one of them was changed by the user, none of them is restored.
 */
class SystemProxyJournal(
    private val file: File,
    private val keys: Set<String>,
    private val read: (String) -> String?,
    private val write: (String, String?) -> Unit,
    private val notify: () -> Unit = {},
    private val unverifiableKeys: Set<String> = emptySet(),
    private val legacyChanges: ((JSONObject) -> List<ProxyChange>)? = null,
    private val pairedKeys: Set<String> = emptySet(),
) {
    data class ProxyChange(val key: String, val restored: String?, val current: String?)

    /** Writes [values] in their order (null = delete), journaling the values they replace. */
    fun apply(values: Map<String, String?>) {
        require(keys.containsAll(values.keys)) { "Unknown system proxy keys: ${values.keys - keys}" }
        // A journal left by an earlier apply keeps the user's original values.
        val originals = load()?.associate { it.key to it.restored }.orEmpty()
        val changes = values.keys.map { key ->
            ProxyChange(key, if (key in originals) originals[key] else read(key), values[key])
        }
        // Saved before anything is written, so a crash mid-apply still leaves a way back.
        save(changes)
        values.forEach { (key, value) -> write(key, value) }
        // The store may render a value differently from how it was written; keep what it reports.
        save(changes.map { it.copy(current = read(it.key)) })
        notify()
    }

    /**
     * Puts back the journaled values INCY still owns, then deletes the journal. With [onlyStale],
     * a journal whose writing process is still alive is left alone.
     */
    fun restore(onlyStale: Boolean = false) {
        if (!file.exists()) return
        val json = JSONObject(file.readText())
        if (onlyStale && json.has("pid")) {
            val pid = json.getLong("pid")
            if (pid != ProcessHandle.current().pid() && ProcessHandle.of(pid).map { it.isAlive }.orElse(false)) return
        }
        val changes = if (json.has("changes")) parse(json.getJSONArray("changes"))
        else (legacyChanges ?: error("Unknown system proxy journal format"))(json)
        val owned = changes.filter { it.key in keys }.associateWith { read(it.key) == it.current }
        val verifiable = owned.filterKeys { it.key !in unverifiableKeys }
        // A verifiable key that no longer holds INCY's value means the user took the proxy over.
        val userTookOver = verifiable.isNotEmpty() && verifiable.values.none { it }
        val pairedLost = owned.any { (change, isOwned) -> change.key in pairedKeys && !isOwned }
        owned.forEach { (change, isOwned) ->
            if (!isOwned) return@forEach
            if (change.key in unverifiableKeys && userTookOver) return@forEach
            if (change.key in pairedKeys && pairedLost) return@forEach
            write(change.key, change.restored)
        }
        notify()
        file.delete()
    }

    private fun load(): List<ProxyChange>? = runCatching {
        if (!file.exists()) null else JSONObject(file.readText()).optJSONArray("changes")?.let(::parse)
    }.getOrNull()

    private fun parse(array: JSONArray): List<ProxyChange> = (0 until array.length()).map { index ->
        val entry = array.getJSONObject(index)
        ProxyChange(entry.getString("key"), entry.stringOrNull("restored"), entry.stringOrNull("current"))
    }

    private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

    private fun save(changes: List<ProxyChange>) {
        val array = JSONArray()
        changes.forEach {
            array.put(JSONObject()
                .put("key", it.key)
                .put("restored", it.restored ?: JSONObject.NULL)
                .put("current", it.current ?: JSONObject.NULL))
        }
        file.parentFile?.mkdirs()
        val temp = File(file.path + ".tmp")
        temp.writeText(JSONObject().put("pid", ProcessHandle.current().pid()).put("changes", array).toString())
        if (!temp.renameTo(file)) {
            file.writeText(temp.readText())
            temp.delete()
        }
    }
}
