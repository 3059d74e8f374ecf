/*
 * Lenient Boolean codec for kotlinx.serialization. Decoding accepts a JSON boolean, a string or a
 * number by reading its primitive text, while encoding always writes a real boolean.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/** Reads a JSON boolean or the strings "true"/"1" (any other string is false); writes a boolean. */
object BoolAsStringSerializer : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("llc.itdev.incy.BoolAsString", PrimitiveKind.BOOLEAN)

    override fun deserialize(decoder: Decoder): Boolean {
        // Under a JSON decoder any primitive is read as its content text, so true, "TRUE", " 1 "
        // and 1 all give true. Objects and arrays give false, and JSON null reads as the text
        // null, which is also false.
        val text = if (decoder is JsonDecoder) {
            (decoder.decodeJsonElement() as? JsonPrimitive)?.content ?: return false
        } else {
            decoder.decodeString()
        }
        return text.trim().equals("true", ignoreCase = true) || text.trim() == "1"
    }

    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)
}
