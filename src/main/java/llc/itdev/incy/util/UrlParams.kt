package llc.itdev.incy.util

import java.net.URLDecoder

/**
 * Утилиты разбора параметра `alpn` из строки запроса.
 *
 * Значение `alpn` может прийти как в открытом виде (`alpn=h3,h2,http/1.1`),
 * так и в percent-кодировке (`h3%2Ch2%2Chttp%2F1.1`); обе формы
 * расшифровываются в `h3`, `h2`, `http/1.1`.
 */
object UrlParams {

    /**
     * Percent-декодирование значения; `+` сохраняется как есть.
     * При ошибке декодирования возвращается исходная строка.
     */
    fun urlDecode(s: String): String =
        runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }.getOrDefault(s)

    /**
     * Находит ПОСЛЕДНИЙ параметр `alpn` в строке запроса, декодирует его значение
     * и делит по запятым. Возвращает непустой список протоколов или null, если
     * `alpn` нет или он пуст.
     */
    fun parseAlpnParam(query: String?): List<String>? {
        // The last "alpn" entry wins over earlier ones. A bare "alpn" or an empty "alpn=" returns
        // null.
        val raw = (query ?: "").split('&')
            .lastOrNull { it.substringBefore('=') == "alpn" }
            ?.substringAfter('=', "")
            ?.takeIf { it.isNotEmpty() }
            ?: return null

        // Empty items from doubled or trailing commas are dropped. If nothing remains, the result
        // is null rather than an empty list.
        return urlDecode(raw).split(',').filter { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Расшифровывает список ALPN-протоколов. Если декодирование изменило элемент
     * и все части, полученные делением по запятым, — известные ALPN, элемент
     * заменяется этими частями; иначе остаётся без изменений. Так обычные
     * протоколы вроде "http2-prior-knowledge" не затрагиваются.
     */
    @JvmStatic
    fun decodeProtocols(alpn: List<String>): List<String> {
        val known = setOf("http/1.1", "h2", "h3")
        val out = mutableListOf<String>()
        for (p in alpn) {
            // '+' is escaped first so URLDecoder keeps it instead of turning it into a space. A
            // malformed escape keeps the element unchanged.
            val d = runCatching { URLDecoder.decode(p.replace("+", "%2B"), "UTF-8") }.getOrDefault(p)
            val parts = d.split(',')
            // The check d != p skips entries that were already plain. One unknown part, such as
            // "h4", keeps the whole encoded element.
            if (d != p && parts.all { it in known }) out.addAll(parts)
            else out.add(p)
        }
        return out
    }
}
