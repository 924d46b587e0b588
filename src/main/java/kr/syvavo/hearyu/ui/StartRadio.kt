/*
 * Starts the radio service for the channel held by a Radio screen.
 */
package kr.syvavo.hearyu.ui

import android.content.Context
import kr.syvavo.hearyu.radio.RadioService

// 라디오 서비스 시작.
internal fun startRadio(context: Context, screen: Screen) {
    val r = screen as Screen.Radio
    RadioService.start(context, r.id, r.name)
}
