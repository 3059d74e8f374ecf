package llc.itdev.incy.data.local

/**
 * Passes [keys] to [VlessConfigStore.queries] `deleteServersByIds` in chunks of 500.
 * Does nothing when [keys] is empty.
 */
class ConfigDeleteLambda(
    private val keys: Collection<String>,
    private val store: VlessConfigStore,
) {
    /**
     * Chunks of 500 keep each deleteServersByIds call's key list bounded; 1,201 keys give calls of 500,
     * 500 and 201.
     */
    suspend operator fun invoke() {
        if (keys.isEmpty()) return
        // The calls run one after another with no transaction around them here, so a failure
        // partway through leaves earlier chunks deleted.
        keys.chunked(500).forEach { chunk ->
            store.queries.deleteServersByIds(chunk)
        }
    }
}
