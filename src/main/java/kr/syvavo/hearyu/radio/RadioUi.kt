package kr.syvavo.hearyu.radio

import kr.syvavo.hearyu.ptt.Phase
import kr.syvavo.hearyu.ui.Copy
import kr.syvavo.hearyu.ui.decorate

/** 무전 화면이 그리는 상태. 기본값은 무전이 꺼진 상태다. */
data class RadioUi(
    val phase: Phase = Phase.OFF,
    val copy: Copy = decorate(Phase.OFF, null, null),
    val level: Float = 0f,
    val channelName: String = "",
    val connected: Boolean = false,
    val listenOnly: Boolean = false,
    val receivePaused: Boolean = false,
    val output: String = "",
    val micGranted: Boolean = false,
    val speakerMuted: Boolean = false,
)
