package telbevan.app.platform

import java.io.File

/**
 * The connections a person has allowed: which account each page origin may see without asking
 * again. One `origin address` line per grant, in [directory] beside the vault, so that it goes
 * with the account.
 */
class ConnectGrantStore(directory: File) {
    private val file = File(directory, "connect-grants")

    fun granted(origin: String, address: String): Boolean = "$origin $address" in lines()

    fun grant(origin: String, address: String) {
        if (granted(origin, address)) return
        write(lines().filterNot { it.startsWith("$origin ") } + "$origin $address")
    }

    fun revoke(origin: String) = write(lines().filterNot { it.startsWith("$origin ") })

    private fun lines(): List<String> = if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()

    private fun write(lines: List<String>) {
        file.parentFile?.mkdirs()
        val next = File(file.path + ".new")
        next.writeText(lines.joinToString("") { "$it\n" })
        if (!next.renameTo(file)) throw java.io.IOException("could not store the connect grants")
    }
}
