package llc.itdev.incy.platform

// Single-blob storage primitive: each implementation persists exactly one
// secret value.
internal interface SingleValueStore {
    /**
     * Null stands for no stored value, distinct from an empty string.
     */
    fun read(): String?
    fun write(value: String)
    fun delete()
}
