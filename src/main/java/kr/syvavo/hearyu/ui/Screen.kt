/*
 * Defines the closed set of screens the UI can show. The object screens carry no data. The data
 * class screens carry the values their screen is opened with, such as an id and name, a join code,
 * or a flag about where to return.
 */
package kr.syvavo.hearyu.ui

/**
 * Because the interface is sealed, a when expression over Screen must handle every subtype listed
 * here or add an else branch.
 */
sealed interface Screen {
    data object Nickname : Screen
    data object Permissions : Screen
    data object Recover : Screen
    /** 발급된 복구 코드를 보여 준 뒤 [next] 화면으로 넘어간다. */
    data class RecoveryCode(val code: String, val next: Screen) : Screen
    data object Home : Screen
    data object Settings : Screen
    data class Radio(val id: String, val name: String) : Screen
    data class People(val id: String, val name: String) : Screen
    data object Create : Screen
    data class JoinPreview(val code: String, val name: String, val approval: Boolean) : Screen
    data class Scan(val returnToJoin: Boolean) : Screen
    data class Join(val code: String = "") : Screen
    data class InviteManage(val id: String, val name: String, val returnTo: String) : Screen
    data class Notice(val title: String, val detail: String) : Screen
}
