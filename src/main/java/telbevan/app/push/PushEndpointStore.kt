package telbevan.app.push

import telbevan.app.vault.writeAtomically
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties

/**
 * This phone's push registration for the wallet in [directory]: whether alerts are wanted, the
 * distributor's endpoint and keys, its last failure, the endpoint the server took, and when a push
 * last woke the app. Kept in the vault directory, so removing the account takes it along.
 */
class PushEndpointStore(private val directory: File) {
    /** What is stored; an absent or unreadable file reads as alerts off. */
    data class Record(
        val enabled: Boolean = false,
        val endpoint: String? = null,
        val pubKey: String? = null,
        val auth: String? = null,
        val failure: String? = null,
        val published: String? = null,
        val wokenAt: Long? = null,
    )

    private val file = File(directory, FILE)

    fun read(): Record {
        val p = Properties()
        if (file.exists()) runCatching { file.inputStream().use(p::load) }
        return Record(
            enabled = p.getProperty("enabled") == "true",
            endpoint = p.getProperty("endpoint"),
            pubKey = p.getProperty("pub_key"),
            auth = p.getProperty("auth"),
            failure = p.getProperty("failure"),
            published = p.getProperty("published"),
            wokenAt = p.getProperty("woken_at")?.toLongOrNull(),
        )
    }

    /** Alerts are wanted from now on; an earlier failure is forgotten, as the next try starts. */
    fun enable() = update { it.copy(enabled = true, failure = null) }

    /** Alerts are off: nothing of the registration stays but the last wake. */
    fun disable() = update { Record(wokenAt = it.wokenAt) }

    /** A new endpoint from the distributor, which the server has yet to take. */
    fun rememberEndpoint(endpoint: String, pubKey: String?, auth: String?) =
        update { it.copy(endpoint = endpoint, pubKey = pubKey, auth = auth, failure = null) }

    fun forgetEndpoint() = update { it.copy(endpoint = null, pubKey = null, auth = null, published = null) }

    /** [reason] is a distributor's failure name, or [TelbevanPushService.TEMPORARILY_UNAVAILABLE]. */
    fun rememberFailure(reason: String) = update { it.copy(failure = reason) }

    /** The server took the subscription for [endpoint]. */
    fun published(endpoint: String) = update { it.copy(published = endpoint) }

    /**
     * Records a wake at [now] and says whether it is due: not when the last one was less than
     * [quietMillis] before. A clock set back makes it due.
     */
    fun wake(now: Long, quietMillis: Long): Boolean = synchronized(LOCK) {
        val record = read()
        val last = record.wokenAt
        if (last != null && now >= last && now - last < quietMillis) return false
        write(record.copy(wokenAt = now))
        true
    }

    // The service and the controller each hold a store for the same file; one lock serves both.
    private fun update(change: (Record) -> Record) = synchronized(LOCK) { write(change(read())) }

    private fun write(record: Record) {
        val p = Properties()
        p.setProperty("enabled", record.enabled.toString())
        record.endpoint?.let { p.setProperty("endpoint", it) }
        record.pubKey?.let { p.setProperty("pub_key", it) }
        record.auth?.let { p.setProperty("auth", it) }
        record.failure?.let { p.setProperty("failure", it) }
        record.published?.let { p.setProperty("published", it) }
        record.wokenAt?.let { p.setProperty("woken_at", it.toString()) }
        writeAtomically(directory, file, ByteArrayOutputStream().also { p.store(it, null) }.toByteArray())
    }

    private companion object {
        const val FILE = "push.properties"
        val LOCK = Any()
    }
}
