/*
 * Holds the app's colors as ARGB values and wraps composable content in a Material 3 theme built
 * on a dark color scheme made from them.
 */
package kr.syvavo.hearyu.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Navy = Color(0xFF101E35)
val Surface = Color(0xFF1B2C47)
val Mint = Color(0xFF4DE4C4)
val Cyan = Color(0xFF5BCBFA)
val Amber = Color(0xFFF5C46B)
val Coral = Color(0xFFFF9A9A)
val Ink = Color(0xFFF5F8FC)
val Mute = Color(0xFF93A6C2)
val OnMint = Color(0xFF102033)

/**
 * Roles not named here keep darkColorScheme defaults. Amber and Mute fill no role and are only
 * reachable as top-level values.
 */
private val scheme: ColorScheme = darkColorScheme(
    primary = Mint, onPrimary = OnMint,
    secondary = Cyan,
    background = Navy, onBackground = Ink,
    surface = Surface, onSurface = Ink,
    error = Coral,
)

/**
 * Only the color scheme is supplied, so typography and shapes stay at MaterialTheme defaults.
 */
@Composable
fun HearTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = scheme, content = content)
