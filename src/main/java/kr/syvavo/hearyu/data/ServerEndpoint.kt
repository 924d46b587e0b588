package kr.syvavo.hearyu.data

/**
 * The configurable server base URL. Blank or rejected values resolve to [PRODUCTION].
 */
object ServerEndpoint {
    /** The official deployment — also the default for fresh installs. */
    const val PRODUCTION = "https://service.example"

    /**
     * A save is acceptable when it would survive [resolveStored] intact: https always; plaintext
     * http only when [allowCleartext] is set.
     */
    fun canSave(raw: String, allowCleartext: Boolean): Boolean {
        val t = raw.trim().trimEnd(*charArrayOf())
        return when {
            t.startsWith("https://") -> t.length > "https://".length && !t.contains(' ')
            allowCleartext && t.startsWith("http://") ->
                t.length > "http://".length && !t.contains(' ')
            else -> false
        }
    }

    /**
     * What the store reads back. The same rule as [canSave]: cleartext http is honored only when
     * [allowCleartext] is set. Rejected values fall back to production.
     */
    fun resolveStored(stored: String?, allowCleartext: Boolean): String {
        val t = stored?.trim()?.trimEnd(*charArrayOf()).orEmpty()
        if (t.isEmpty()) return PRODUCTION
        if (!allowCleartext && !t.startsWith("https://")) return PRODUCTION
        return t
    }
}
