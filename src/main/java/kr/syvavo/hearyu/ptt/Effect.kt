/*
 * Eight immutable effect values; because the interface is sealed, a `when` over Effect can cover
 * every case without an else branch.
 */
package kr.syvavo.hearyu.ptt

/** PttMachine이 바깥에 내는 효과. RadioEngine.onEffect가 소켓·마이크·신호음으로 옮긴다. */
sealed interface Effect {
    data class RequestFloor(val pressId: String) : Effect
    data class CancelRequest(val pressId: String) : Effect
    data class Renew(val turnId: String, val sequence: Long) : Effect
    data class EndTurn(val turnId: String, val finalSequence: Long) : Effect
    data class AbortTurn(val turnId: String) : Effect
    data class OpenMic(val token: Long, val turnId: String) : Effect
    data class CloseMic(val token: Long) : Effect
    data class Cue(val kind: String) : Effect
}
