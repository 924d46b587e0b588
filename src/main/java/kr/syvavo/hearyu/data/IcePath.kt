package kr.syvavo.hearyu.data

/**
 * Shared ICE-server gating, turns:-over-TCP preference, the cleartext-peer rail, candidate-type
 * classification and the relay fallback.
 */
object IcePath {
    /** An ICE server entry. */
    data class Server(
        val urls: List<String>,
        val username: String = "",
        val credential: String = "",
        val tlsInsecureDev: Boolean = false,
    )

    /**
     * TURN-credential gating — a server with no urls, or with a `turn:`/`turns:` url but without
     * full credentials, is DROPPED. Returns the kept servers plus the turns-over-TCP url and the
     * cleartext-peer rail.
     */
    data class Plan(
        val servers: List<Server>,
        /** The first `turns:`+`transport=tcp` url among the kept servers, or null when none. */
        val turnsUrl: String?,
        /** Debug builds only, and only when some kept server asked for it. */
        val insecure: Boolean,
    )

    fun plan(servers: List<Server>, debugBuild: Boolean): Plan {
        val kept = servers.filter { s ->
            if (s.urls.isEmpty()) return@filter false
            if (s.urls.any { isTurn(it) } && (s.username.isBlank() || s.credential.isBlank())) {
                return@filter false
            }
            true
        }
        return Plan(
            kept,
            kept.asSequence().flatMap { it.urls.asSequence() }.firstOrNull { isTurnsTcp(it) },
            debugBuild && kept.any { it.tlsInsecureDev },
        )
    }

    fun connectable(plan: Plan) = plan.servers.isNotEmpty()

    fun isTurn(url: String) = url.startsWith("turn:") || url.startsWith("turns:")

    fun isTurnsTcp(url: String) = url.startsWith("turns:") && url.contains("transport=tcp")

    /** Picks "relay" when present, otherwise the first non-null type. */
    fun prefer(types: List<String?>): String? =
        types.filterNotNull().let { cands -> cands.firstOrNull { it == "relay" } ?: cands.firstOrNull() }

    /** A getStats() report entry with its members. */
    data class Stat(val id: String, val type: String, val members: Map<String, Any?>)

    /**
     * The selected candidate-pair's local candidate type. Selection priority:
     * nominated+succeeded → selected → first succeeded; null when no pair matches or its local
     * candidate can't be found.
     */
    fun selectedCandidateType(stats: List<Stat>): String? {
        val pairs = stats.filter { it.type == "candidate-pair" }
        val pair = pairs.firstOrNull {
            truth(it.members["nominated"]) && text(it.members["state"]) == "succeeded"
        } ?: pairs.firstOrNull { truth(it.members["selected"]) }
            ?: pairs.firstOrNull { text(it.members["state"]) == "succeeded" }
            ?: return null
        val localId = text(pair.members["localCandidateId"]) ?: return null
        val local = stats.firstOrNull { it.id == localId } ?: return null
        return text(local.members["candidateType"])
    }

    fun label(candidateType: String?): String = when (candidateType) {
        "host" -> ""
        "prflx", "srflx", "relay" -> ""
        else -> ""
    }

    /**
     * The nominated+succeeded pair's local candidate report members; null when there is no such
     * pair or its local candidate can't be found.
     */
    fun selectedLocal(stats: List<Stat>): Map<String, Any?>? {
        val pairs = stats.filter { it.type == "candidate-pair" }
        val pair = pairs.firstOrNull {
            truth(it.members["nominated"]) && text(it.members["state"]) == "succeeded"
        } ?: return null
        val localId = text(pair.members["localCandidateId"]) ?: return null
        return stats.firstOrNull { it.id == localId }?.members
    }

    private fun text(v: Any?): String? {
        val s = v?.toString()
        return if (s.isNullOrBlank()) null else s
    }

    private fun truth(v: Any?) = v == true || v?.toString() == "true"
}
