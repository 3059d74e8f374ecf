/*
 * Queries the local xray-core Stats service with a hand-built unary gRPC call over cleartext
 * HTTP/2, and decodes the protobuf reply itself. queryXrayStats checks the HTTP status, content
 * type, body size and grpc-status, then strips the 5-byte gRPC frame header. ProtoReader walks the
 * message field by field, the stat entries become a JSON array of name/value objects, and
 * StatsParser.parse reduces that array and the prefixes to the returned pair.
 */
package llc.itdev.incy.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/** Минимальный gRPC-клиент к Stats API xray-core. */
object StatsClient {
	/**
	 * H2_PRIOR_KNOWLEDGE makes OkHttp speak HTTP/2 over cleartext without an upgrade, as gRPC
	 * needs, and NO_PROXY keeps the loopback call off any system proxy.
	 */
	private val httpClient: OkHttpClient = OkHttpClient.Builder()
		.proxy(Proxy.NO_PROXY)
		.protocols(listOf(Protocol.H2_PRIOR_KNOWLEDGE))
		.callTimeout(3, TimeUnit.SECONDS)
		.connectTimeout(1, TimeUnit.SECONDS)
		.followRedirects(false)
		.followSslRedirects(false)
		.build()

	/** Запрос статистики через Stats API на порту по умолчанию. */
	fun queryXrayStatsDefaultPort(client: StatsClient, prefixes: Set<String>, port: Int, retries: Int): Pair<Long, Long> =
		queryXrayStats(prefixes, 10813)

	private fun queryXrayStats(prefixes: Set<String>, port: Int): Pair<Long, Long> {
		// The body is one gRPC frame of 5 zero bytes: compression flag 0 and message length 0.
		// That is an empty request message, so no name pattern or reset flag is sent.
		val httpReq = Request.Builder()
			.url("http://127.0.0.1:$port/xray.app.stats.command.StatsService/QueryStats")
			.header("te", "trailers")
			.header("grpc-timeout", "3S")
			.post(ByteArray(5).toRequestBody("application/grpc+proto".toMediaType()))
			.build()
		httpClient.newCall(httpReq).execute().use { response ->
			val contentType = response.header("content-type")
			check(response.code == 200 && contentType?.startsWith("application/grpc") == true)
			// Reads at most one byte past the 4 MiB cap, so the next check can tell an exactly 4
			// MiB body from a larger one without buffering the rest.
			val body = response.body!!.byteStream().readNBytes((4 shl 20) + 1)
			check(body.size <= 4 shl 20) { "Stats response exceeds limit" }
			val grpcStatus = response.trailers()["grpc-status"] ?: response.header("grpc-status")
			check(grpcStatus == "0") { "Stats RPC failed" }

			val dataInput = DataInputStream(ByteArrayInputStream(body))
			require(dataInput.readUnsignedByte() == 0) { "Compressed stats unsupported" }
			val frameLength = dataInput.readInt()
			// The frame must fill the rest of the body exactly, so trailing bytes or a second
			// frame are rejected. For example, a 45-byte body needs frameLength 40.
			require(frameLength >= 0 && frameLength == dataInput.available()) { "Invalid unary stats frame" }
			val reader = ProtoReader(dataInput.readNBytes(frameLength))
			val stats = JSONArray()
			while (reader.hasRemaining()) {
				val outerTag = reader.readTag()
				if (outerTag == 10) { // QueryStatsResponse.stat (field 1, length-delimited)
					val entry = ProtoReader(reader.readBytes())
					var name = ""
					var value = 0L
					while (entry.hasRemaining()) {
						when (val tag = entry.readTag()) {
							10 -> name = entry.readBytes().toString(Charsets.UTF_8) // Stat.name
							16 -> value = entry.readVarint() // Stat.value
							else -> entry.skipField(tag)
						}
					}
					stats.put(JSONObject().put("name", name).put("value", value))
				} else {
					reader.skipField(outerTag)
				}
			}
			return StatsParser.parse(stats.toString(), prefixes)
		}
	}

	private class ProtoReader(private val data: ByteArray) {
		private var position = 0

		fun hasRemaining() = position < data.size

		fun readVarint(): Long {
			var result = 0L
			for (shift in 0 until 10) {
				require(hasRemaining()) { "Truncated protobuf integer" }
				val value = data[position++].toInt() and 0xff
				// A 64-bit value needs at most ten 7-bit groups, and the tenth group may only hold
				// bit 63, so larger encodings are rejected instead of wrapping around.
				require(shift < 9 || value <= 1) { "Protobuf integer overflow" }
				result = result or (value.toLong() and 0x7f shl (shift * 7))
				if (value < 0x80) return result
			}
			error("Invalid protobuf integer")
		}

		/**
		 * Field number 0 is invalid, so the smallest legal tag is 8 (field 1, wire type 0). The
		 * upper bound keeps the tag within Int.
		 */
		fun readTag(): Int = readVarint().also { require(it in 8L until 0x8000_0000L) }.toInt()

		private fun readLength(): Int {
			val length = readVarint()
			require(length >= 0 && length <= data.size - position)
			return length.toInt()
		}

		fun readBytes(): ByteArray {
			val length = readLength()
			return data.copyOfRange(position, position + length).also { position += length }
		}

		fun skipField(tag: Int) {
			// The low three bits give the wire type: 0 varint, 1 fixed 8 bytes, 2 length-prefixed,
			// 5 fixed 4 bytes. Group types 3 and 4 are refused.
			val length = when (tag and 0x7) {
				0 -> {
					readVarint()
					return
				}
				1 -> 8
				2 -> readLength()
				5 -> 4
				else -> error("Invalid protobuf wire type")
			}
			require(length <= data.size - position)
			position += length
		}
	}
}
