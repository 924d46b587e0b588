package kr.syvavo.hearyu.ptt

/** session.grant 페이로드. */
data class Grant(
    val pressRequestId: String,
    val turnId: String,
    val floorTerm: Long,
    val gateRevision: Long,
    val sessionGeneration: Long,
    val leaseMs: Long,
)
