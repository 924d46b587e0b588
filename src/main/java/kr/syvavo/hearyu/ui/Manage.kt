package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.data.ApiException

/**
 * Each pair holds a reason key and its Korean label, kept in the order declared.
 */
private val reportReasons = listOf(
    "abuse" to "욕설·괴롭힘",
    "sexual" to "음란하거나 불쾌한 말",
    "impersonation" to "사칭·사기",
    "illegal" to "불법 행위",
    "other" to "그 밖의 문제",
)

/** 멤버 역할을 사람이 읽는 라벨로 바꾼다. listenOnly이면 방장이 아닐 때 청취 전용을 함께 표시한다. */
fun roleLabel(role: String, listenOnly: Boolean): String = when (role) {
    "owner" -> "방장"
    "admin" -> if (listenOnly) "부방장 · 청취 전용" else "부방장"
    else -> if (listenOnly) "청취 전용" else "참가자"
}

private fun explainManage(e: Exception): String {
    // Any exception that is not an ApiException gives a null code, so it gets the generic
    // server-connection message, the same as any unrecognized code.
    val code = (e as? ApiException)?.code
    return when (code) {
        "NO_PERMISSION" -> "이 작업을 할 권한이 없어요."
        "OWNER_MUST_TRANSFER" -> "방장은 먼저 방장을 넘기거나 채널을 삭제해야 나갈 수 있어요."
        "JOIN_PENDING" -> "방장 승인을 기다리고 있어요."
        "CHANNEL_FULL" -> "채널 정원이 찼어요."
        "INVITE_INVALID" -> "초대가 없거나 만료됐어요."
        "INVITE_BLOCKED" -> "이 코드로는 다시 들어올 수 없어요. 새 초대가 필요해요."
        "RATE_LIMIT" -> "너무 자주 보냈어요. 잠시 후 다시 해 주세요."
        "AUTH_REQUIRED" -> "이 기기 등록이 바뀌었어요. 홈에서 다시 등록해 주세요."
        else -> "서버에 연결하지 못했어요."
    }
}
