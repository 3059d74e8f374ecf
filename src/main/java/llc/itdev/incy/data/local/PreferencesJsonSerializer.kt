/*
 * Converts DataStore Preferences to and from one flat JSON object mapping key names to values.
 * Reading walks the object's entries and chooses each key's type from the value's JSON form:
 * arrays become string sets, and strings, booleans and numbers get the matching key type. Writing
 * flattens every value to plain JSON and so loses the Int/Long/Double distinction. readFrom
 * therefore rebuilds it from the number's form and from a set of names known to hold Long values.
 */
package llc.itdev.incy.data.local

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keeps the settings as one flat JSON object (`preferences.json`), keyed by the camelCase setting
 * names, because RenderDiagnostics and WindowsSystemProxy read that file directly.
 */
object PreferencesJsonSerializer : Serializer<Preferences> {
    /**
     * Pretty printing only shapes the written file; parsing accepts any JSON layout.
     */
    private val json = Json { prettyPrint = true }

    /**
     * DataStore uses this value when the file does not exist yet.
     */
    override val defaultValue: Preferences = emptyPreferences()

    override suspend fun readFrom(input: InputStream): Preferences {
        val text = input.readBytes().decodeToString()
        // An empty or whitespace-only file counts as having no settings rather than as corruption.
        if (text.isBlank()) return emptyPreferences()
        val root = try {
            // Both a parse error and valid JSON that is not an object (which fails the cast)
            // become CorruptionException. DataStore passes that to its corruption handler when one
            // is set.
            json.parseToJsonElement(text) as JsonObject
        } catch (e: Exception) {
            throw CorruptionException("preferences.json is not a JSON object", e)
        }
        val prefs = mutablePreferencesOf()
        for ((name, element) in root) {
            // Nested objects are skipped. Plain numbers try Int, then Long, then Double: 5 gives
            // an Int key, 3000000000 a Long key and 1.5 a Double key. A JSON null matches none of
            // these and is dropped.
            when (element) {
                is JsonArray -> prefs[stringSetPreferencesKey(name)] =
                    element.map { it.jsonPrimitive.content }.toSet()
                is JsonPrimitive -> when {
                    element.isString -> prefs[stringPreferencesKey(name)] = element.content
                    // Checked after isString, so a quoted "true" stays a string key and only bare
                    // true or false become booleans.
                    element.booleanOrNull != null -> prefs[booleanPreferencesKey(name)] = element.booleanOrNull!!
                    // Names in longKeyNames are read as Long even when small. Otherwise a stored 5
                    // would come back as an Int key and no longer match its longPreferencesKey. A
                    // fractional or null value under such a name throws NumberFormatException out
                    // of readFrom.
                    name in PreferencesKeys.longKeyNames -> prefs[longPreferencesKey(name)] = element.content.toLong()
                    else -> element.content.toIntOrNull()?.let { prefs[intPreferencesKey(name)] = it }
                        ?: element.content.toLongOrNull()?.let { prefs[longPreferencesKey(name)] = it }
                        ?: element.content.toDoubleOrNull()?.let { prefs[doublePreferencesKey(name)] = it }
                }
                else -> Unit
            }
        }
        return prefs
    }

    override suspend fun writeTo(t: Preferences, output: OutputStream) {
        // Keys are written by name alone: Int, Long, Float and Double values all become JSON
        // numbers and set elements become strings, so readFrom has to rebuild the types. For
        // example, a Float comes back as a Double key.
        val root = t.asMap().entries.associate { (key, value) ->
            key.name to when (value) {
                is Boolean -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                is Set<*> -> JsonArray(value.map { JsonPrimitive(it.toString()) })
                else -> JsonPrimitive(value.toString())
            }
        }
        // The whole object is rewritten on each write, encoded as UTF-8 bytes to match the
        // decoding in readFrom.
        output.write(json.encodeToString(JsonObject.serializer(), JsonObject(root)).encodeToByteArray())
    }
}

/** A store that cannot be read behaves as empty, so every setting falls back to its default. */
fun Flow<Preferences>.catchErrors(): Flow<Preferences> = catch { e ->
    if (e is java.io.IOException) emit(emptyPreferences()) else throw e
}
