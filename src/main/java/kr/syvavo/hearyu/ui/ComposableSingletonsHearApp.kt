package kr.syvavo.hearyu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas without captures, held once as singletons.
 */
@Suppress("unused", "ObjectPropertyName", "ktlint:standard:property-naming")
internal object `ComposableSingletons$HearAppKt` {
    /**
     * Every value here captures nothing, so one instance serves every composition. A body that
     * reads a local, parameter or state cannot live here and must stay at its call site. RowScope
     * receivers let these fill Row-scoped content slots.
     */
    internal val `lambda$1845777323`: @Composable (RowScope.() -> Unit) = {
        Text("\uC774\uC6A9\uC57D\uAD00", color = cyan, fontSize = 16.sp)
    }
    internal val `lambda$-485030700`: @Composable (RowScope.() -> Unit) = {
        Text("\uAC1C\uC778\uC815\uBCF4\uCC98\uB9AC\uBC29\uCE68", color = cyan, fontSize = 16.sp)
    }
    internal val `lambda$492091094`: @Composable (RowScope.() -> Unit) = {
        Text("\uC804\uC5D0 \uC4F0\uB358 \uAE30\uAE30(\uBC29\uC7A5 \uAD8C\uD55C) \uBCF5\uAD6C\uD558\uAE30", color = cyan, fontSize = 16.sp)
    }
    /**
     * Several later labels repeat this exact body. Each is a separate value, so editing one leaves
     * the others unchanged.
     */
    internal val `lambda$-300709558`: @Composable (RowScope.() -> Unit) = {
        Text("\uB4A4\uB85C", color = cyan)
    }
    /**
     * Two Texts with no layout wrapper: how they are arranged is decided by the slot that invokes
     * this lambda.
     */
    internal val `lambda$1111013078`: @Composable (() -> Unit) = {
        Text("\uC544\uC9C1 \uCC44\uB110\uC774 \uC5C6\uC5B4\uC694", color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text("\uB9CC\uB4E4\uAC70\uB098 \uCD08\uB300 \uCF54\uB4DC\uB85C \uB4E4\uC5B4\uC624\uC138\uC694. \uC74C\uC131\uC740 \uC800\uC7A5\uD558\uC9C0 \uC54A\uC544\uC694.", color = mute)
    }
    internal val `lambda$388871657`: @Composable (RowScope.() -> Unit) = {
        Text("\uC124\uC815", color = cyan, fontSize = 18.sp)
    }
    internal val `lambda$1894443997`: @Composable (RowScope.() -> Unit) = {
        Text("\uB4A4\uB85C", color = cyan)
    }
    internal val `lambda$1932705742`: @Composable (RowScope.() -> Unit) = {
        Text("\uB4A4\uB85C", color = cyan)
    }
    /**
     * No fontSize, so the size comes from the surrounding text style.
     */
    internal val `lambda$-1293709238`: @Composable (() -> Unit) = {
        Text("6\uC790\uB9AC \uC22B\uC790", color = mute)
    }
    internal val `lambda$998425805`: @Composable (RowScope.() -> Unit) = {
        Text("\uB4A4\uB85C", color = cyan)
    }
    internal val `lambda$-1539509444`: @Composable (RowScope.() -> Unit) = {
        Text("\uBB34\uC804 \uB044\uAE30", color = coral, fontSize = 18.sp)
    }
    /**
     * The two escapes form one surrogate pair, a single character. At 26.sp it is the largest text
     * in this file.
     */
    internal val `lambda$1830264563`: @Composable (RowScope.() -> Unit) = {
        Text("\uD83D\uDC64", fontSize = 26.sp)
    }
    internal val `lambda$420838561`: @Composable (RowScope.() -> Unit) = {
        Text("\uB9C8\uC774\uD06C \uD5C8\uC6A9\uD558\uB7EC \uAC00\uAE30", color = cyan, fontSize = 16.sp)
    }
    internal val `lambda$-1326179230`: @Composable (RowScope.() -> Unit) = {
        Text("\uC54C\uB9BC \uD5C8\uC6A9\uD558\uB7EC \uAC00\uAE30", color = cyan, fontSize = 16.sp)
    }
    internal val `lambda$185154954`: @Composable (RowScope.() -> Unit) = {
        Text("\uB4A4\uB85C", color = cyan)
    }
    internal val `lambda$-433235033`: @Composable (RowScope.() -> Unit) = {
        Text("\uC9C0\uC6B0\uAE30", color = coral)
    }
    internal val `lambda$75543781`: @Composable (RowScope.() -> Unit) = {
        Text("\uCDE8\uC18C", color = cyan)
    }
    /**
     * No colour set, so it follows the surrounding content colour, unlike the labels that pin
     * cyan, coral or ink.
     */
    internal val `lambda$-1761380480`: @Composable (() -> Unit) = {
        Text("\uC774 \uAE30\uAE30 \uB4F1\uB85D\uC744 \uC9C0\uC6B8\uAE4C\uC694?")
    }
    internal val `lambda$-1506991073`: @Composable (() -> Unit) = {
        Text("\uBAA8\uB4E0 \uCC44\uB110\uC5D0\uC11C \uB098\uAC00\uACE0 \uC11C\uBC84\uC758 \uAE30\uAE30 \uC815\uBCF4\uAC00 \uC9C0\uC6CC\uC838\uC694. \uBC29\uC7A5\uC778 \uCC44\uB110\uC774 \uC788\uC73C\uBA74 \uBA3C\uC800 \uB118\uACA8\uC57C \uD574\uC694.")
    }
    internal val `lambda$1058559685`: @Composable (RowScope.() -> Unit) = {
        Text("\uCF54\uB4DC \uC785\uB825\uC73C\uB85C", color = cyan)
    }
}
