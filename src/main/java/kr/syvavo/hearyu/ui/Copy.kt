/*
 * Turns the push-to-talk phase, the optional speaker name and an optional banner code into the
 * four display strings. Precedence runs from exact banner codes, to the "denied:" prefix, to the
 * "closed:" prefix, and finally to the phase. Any banner that matches none of these falls through,
 * so the phase alone decides the text. Only "busy" and RECEIVING read the speaker.
 */
package kr.syvavo.hearyu.ui

import kr.syvavo.hearyu.ptt.Phase

/** 화면에 보여 줄 문구 묶음: 제목, 설명, 힌트, 버튼 라벨. */
data class Copy(val title: String, val detail: String, val hint: String, val pttLabel: String)

/**
 * phase 별 + 특수 banner(busy/call/net…) + "denied:"/"closed:" 접두 매핑.
 * speaker 가 있으면 "{speaker} 말하는 중" 동적, 없으면 "다른 사람이 말하고 있어요".
 */
fun decorate(phase: Phase, speaker: String?, banner: String?): Copy {
    /**
     * Each exact banner match returns at once. A banner that is not in this list leaves the block
     * without a result and reaches the prefix checks below.
     */
    if (banner != null) {
        // This when is a statement with no else branch, so an unmatched code does nothing here.
        // Codes are compared by exact string equality, so "denied:BUSY" is not caught by the
        // "busy" branch.
        when (banner) {
            "busy" -> return Copy(
                speaker?.let { "$it 말하는 중" } ?: "다른 사람이 말하고 있어요",
                "눌러 둔 말은 예약되지 않아요.",
                "상대가 끝나면 다시 누르세요.",
                "수신 중",
            )
            "call"         -> return Copy(
                "통화 중이라 송신을 멈췄어요", "통화가 끝나도 자동으로 다시 말하지 않아요.",
                "통화를 마친 뒤 다시 눌러 주세요.", "통화 중",
            )
            "route"        -> return Copy(
                "오디오 장치가 바뀌어 송신을 멈췄어요", "이어폰이나 블루투스가 빠졌어요.",
                "확인한 뒤 다시 눌러 주세요.", "다시 누르기",
            )
            "net_blocked"  -> return Copy(
                "이 네트워크는 무전 연결을 막고 있어요", "다른 와이파이나 모바일 데이터로 바꿔 보세요.",
                "네트워크가 바뀌면 자동으로 다시 연결돼요.", "연결 안 됨",
            )
            "net_blocked_wifi" -> return Copy(
                "이 와이파이는 무전 연결을 막고 있어요", "모바일 데이터로 바꿔 보세요.",
                "와이파이를 끄거나 다른 와이파이로 바꾸면 자동으로 다시 연결돼요.", "연결 안 됨",
            )
            "silenced"     -> return Copy(
                "다른 앱이 마이크를 가져가 송신을 멈췄어요", "자동으로 다시 열지 않아요.",
                "다시 눌러 주세요.", "다시 누르기",
            )
            "route_paused" -> return Copy(
                "이어폰이 빠져 듣기를 잠시 멈췄어요", "스피커로 새어 나가지 않게 멈췄어요.",
                "아래 '듣기 다시 시작'을 누르면 다시 들려요.", "누르고 말하기",
            )
            "listen_only"  -> return Copy(
                "듣기만 할 수 있어요", "말하기는 꺼져 있어요.", "방장이 듣기만으로 바꿔 두었어요.", "듣기만",
            )
            "mic_denied"   -> return Copy(
                "마이크 권한이 없어 듣기만 할 수 있어요", "설정에서 마이크를 허용하면 말할 수 있어요.", "듣기는 계속됩니다.", "듣기만",
            )
            "lease_lost"   -> return Copy(
                "송신이 끊겨 마이크를 닫았어요", "서버 확인이 늦어 안전하게 멈췄어요.", "손을 떼고 다시 눌러 주세요.", "다시 누르기",
            )
            "max_tx"       -> return Copy(
                "30초가 끝나 마이크를 닫았어요", "계속하려면 손을 떼고 다시 누르세요.", "떼기 전에는 다시 말하지 않습니다.", "시간 끝",
            )
            "ice_missing"  -> return Copy(
                "서버 설정 문제로 음성을 연결하지 않았어요", "잠시 후 자동으로 다시 시도해요.", "계속되면 운영자에게 알려 주세요.", "연결 안 됨",
            )
            "media_failed" -> return Copy(
                "음성 통로에 연결하지 못했어요", "잠시 후 자동으로 다시 시도해요.", "연결된 것처럼 표시하지 않습니다.", "연결 중",
            )
            "timeout"      -> return Copy(
                "준비가 지연됐어요. 손을 떼고 다시 눌러 주세요", "이번 누름은 취소됐어요.", "승인 전에는 마이크를 열지 않습니다.", "다시 누르기",
            )
            "mic_fail"     -> return Copy(
                "마이크를 열지 못해 보내지 않았어요", "수신은 계속할 수 있어요.", "권한을 확인한 뒤 다시 눌러 주세요.", "누르고 말하기",
            )
            "mic_slow"     -> return Copy(
                "마이크 준비가 늦어 보내지 않았어요", "이번 누름은 나가지 않았어요.", "손을 떼고 다시 눌러 주세요.", "다시 누르기",
            )
            "link_lost"    -> return Copy(
                "연결이 끊겼어요", "자동으로 말을 다시 시작하지 않아요.", "다시 붙으면 버튼을 눌러 주세요.", "연결 중",
            )
            "offline"      -> return Copy(
                "인터넷에 연결돼 있지 않아요", "와이파이나 모바일 데이터를 켜 주세요.", "연결되면 자동으로 다시 붙어요.", "연결 안 됨",
            )
        }
    }
    /**
     * Example: "denied:NO_PERMISSION" gives reason "NO_PERMISSION" and the no-permission title. A
     * reason not listed, such as "denied:FOO", gets the generic "can't speak now" title.
     */
    if (banner != null && banner.startsWith("denied:")) {
        // Only the leading "denied:" is removed. Reasons are matched case-sensitively against the
        // upper-case names.
        val reason = banner.removePrefix("denied:")
        val title = when (reason) {
            "BUSY" -> "다른 사람이 말하고 있어요"
            "NO_PERMISSION" -> "이 채널에서 말할 권한이 없어요"
            "NOT_READY" -> "아직 송신 준비가 안 됐어요"
            "STALE" -> "요청이 오래돼 취소됐어요. 다시 눌러 주세요"
            else -> "지금은 말할 수 없어요"
        }
        // Only the title depends on the reason. The detail, hint and "거절됨" label are the same for
        // every denial.
        return Copy(title, "이번 누름은 나가지 않았어요.", "손을 떼고 다시 눌러 주세요.", "거절됨")
    }
    /**
     * Any text after "closed:" is ignored, so every closed banner shows the same server-ended
     * copy.
     */
    if (banner != null && banner.startsWith("closed:")) {
        return Copy(
            "송신이 서버에서 끝났어요", "권한이 바뀌었거나 연결이 정리됐어요.", "손을 떼고 다시 눌러 주세요.", "다시 누르기",
        )
    }
    /**
     * This is reached when the banner is null or unrecognized. Because the when is an expression
     * over Phase, it must cover every value, so adding a Phase fails to compile until a branch is
     * added here.
     */
    return when (phase) {
        Phase.OFF          -> Copy("무전이 꺼져 있어요", "켜야 이 채널 소리를 받습니다.", "송신은 무전을 켠 뒤에만 됩니다.", "무전 켜기")
        Phase.CONNECTING   -> Copy("연결하고 있어요", "채널에 붙는 중입니다.", "연결 중에는 말할 수 없어요.", "연결 중")
        Phase.RECONNECTING -> Copy("연결이 끊겼어요", "다시 붙는 중입니다.", "말은 자동으로 이어지지 않아요.", "연결 중")
        Phase.ERROR        -> Copy("연결에 문제가 있어요", "자동으로 다시 시도하고 있어요.", "해결되면 다시 연결합니다.", "연결 안 됨")
        Phase.READY        -> Copy("지금 말하는 사람 없음", "버튼을 누른 동안만 말합니다.", "짧게 떼면 송신은 시작되지 않습니다.", "누르고 말하기")
        Phase.REQUESTING   -> Copy("말할 준비 중이에요", "손을 떼면 요청이 취소됩니다.", "승인 전에는 마이크를 열지 않습니다.", "준비 중")
        Phase.PREPARING    -> Copy("마이크를 여는 중이에요", "신호음이 울리면 말하세요.", "손을 떼면 바로 취소됩니다.", "준비 중")
        Phase.TRANSMITTING -> Copy("말해도 됩니다", "송신 중", "손을 떼면 송신이 끝납니다.", "송신 중")
        Phase.DRAINING     -> Copy("송신을 마무리하고 있어요", "마이크는 이미 닫혔습니다.", "다음 말은 다시 눌러야 합니다.", "마무리 중")
        // With speaker S this shows "S 말하는 중", the same title the "busy" banner builds. With a
        // null speaker it falls back to "다른 사람이 말하고 있어요".
        Phase.RECEIVING    -> Copy(
            speaker?.let { "$it 말하는 중" } ?: "다른 사람이 말하고 있어요",
            "같은 채널을 듣고 있어요.",
            "지금은 들을 차례예요. 상대가 끝나면 눌러 주세요.",
            "수신 중",
        )
    }
}
