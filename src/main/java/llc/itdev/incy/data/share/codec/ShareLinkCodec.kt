package llc.itdev.incy.data.share.codec

/**
 * Reader of `incy://crypt1/` share links: the wrapped subscription URL and its name. The links are
 * encrypted with a format key that this source tree does not hold, so no link can be read here
 * and [parse] always fails.
 */
object ShareLinkCodec {
    /**
     * Every link, valid or blank, ends in UnsupportedOperationException, so callers must catch it.
     * No Pair is ever returned.
     */
    fun parse(link: String): Pair<String, String?> =
        throw UnsupportedOperationException("incy://crypt1/ links need the share format key, which is not available")
}
