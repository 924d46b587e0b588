package kr.syvavo.hearyu.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** 초대 링크로 들어온 코드. MainActivity가 쓰고 화면이 본다. */
object PendingInvite {
    val code = MutableStateFlow<String?>(null)

    private val path = Regex("/i/(\\d{6})/?")

    /** 초대 링크의 경로(/i/123456)에서 코드를 꺼낸다. 다른 경로면 null. */
    fun parse(path: String?): String? = path?.let { this.path.matchEntire(it) }?.groupValues?.get(1)
}
