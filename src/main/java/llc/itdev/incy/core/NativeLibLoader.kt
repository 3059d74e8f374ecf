package llc.itdev.incy.core

import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Загружает [IncycoreLib] через JNA и кэширует экземпляр по пути к библиотеке.
 */
object NativeLibLoader {
	private val libraryCache = ConcurrentHashMap<String, IncycoreLib>()

	fun loadLibrary(libPath: String): IncycoreLib {
		val file = File(libPath)
		// Canonical paths make different spellings of one existing file share one loaded instance;
		// missing files key by the raw string.
		val cacheKey = if (file.isFile) file.canonicalPath else libPath
		// computeIfAbsent loads each key at most once, even with concurrent callers.
		return libraryCache.computeIfAbsent(cacheKey) { loadNative(it) }
	}

	/**
	 * Читает строку по указателю и освобождает его через [freer], даже если чтение
	 * завершилось исключением.
	 */
	fun readStringAndFree(p: Pointer?, freer: (Pointer) -> Unit): String? =
		p?.let { try { it.getString(0, "UTF-8") } finally { freer(it) } }

	/** Кодировка строк задаётся явно — UTF-8. */
	private fun loadNative(libPath: String): IncycoreLib =
		Native.load(libPath, IncycoreLib::class.java, mapOf("string-encoding" to "UTF-8"))
}
