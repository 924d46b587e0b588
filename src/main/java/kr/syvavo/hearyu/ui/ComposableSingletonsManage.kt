package kr.syvavo.hearyu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each lambda here captures nothing, so it is built once and reused in every composition. A body
 * that reads a local, parameter or state cannot live here and must stay at its call site.
 */
@Suppress("unused", "ObjectPropertyName", "ktlint:standard:property-naming")
internal object `ComposableSingletons$ManageKt` {
    internal val `lambda$-292291786`: @Composable (RowScope.() -> Unit) = {
        Text("\uBB34\uC804", color = cyan)
    }
    internal val `lambda$603800766`: @Composable (RowScope.() -> Unit) = {
        Text("\uC218\uB77D", color = mint)
    }
    internal val `lambda$1914171829`: @Composable (RowScope.() -> Unit) = {
        Text("\uAC70\uC808", color = coral)
    }
    internal val `lambda$-208982583`: @Composable (RowScope.() -> Unit) = {
        Text("\uB2EB\uAE30", color = cyan)
    }
    /**
     * The 18.sp labels in this file are sized up; labels without fontSize take the size from the
     * surrounding text style.
     */
    internal val `lambda$-132084357`: @Composable (RowScope.() -> Unit) = {
        Text("\uC2E0\uACE0\uD558\uAE30", color = ink, fontSize = 18.sp)
    }
    internal val `lambda$-1037002849`: @Composable (RowScope.() -> Unit) = {
        Text("\uB0B4\uBCF4\uB0B4\uAE30", color = coral, fontSize = 18.sp)
    }
    internal val `lambda$887287832`: @Composable (RowScope.() -> Unit) = {
        Text("\uBC29\uC7A5 \uB118\uAE30\uAE30", color = ink, fontSize = 18.sp)
    }
    internal val `lambda$-344143039`: @Composable (RowScope.() -> Unit) = {
        Text("\uB0B4\uBCF4\uB0B4\uAE30", color = coral)
    }
    /**
     * Several labels here share this exact body. Each is still a separate value, so restyling one
     * changes only the slot that uses it.
     */
    internal val `lambda$339817667`: @Composable (RowScope.() -> Unit) = {
        Text("\uCDE8\uC18C", color = cyan)
    }
    /**
     * Neither colour nor size is set, so both come from the enclosing content and text style.
     */
    internal val `lambda$-2004795959`: @Composable (() -> Unit) = {
        Text("\uB2E4\uC2DC \uB4E4\uC5B4\uC624\uB824\uBA74 \uC0C8 \uCD08\uB300\uAC00 \uD544\uC694\uD574\uC694")
    }
    internal val `lambda$-752166654`: @Composable (RowScope.() -> Unit) = {
        Text("\uB118\uAE30\uAE30", color = mint)
    }
    internal val `lambda$-68205948`: @Composable (RowScope.() -> Unit) = {
        Text("\uCDE8\uC18C", color = cyan)
    }
    internal val `lambda$1882147722`: @Composable (() -> Unit) = {
        Text("\uB118\uAE30\uBA74 \uB098\uB294 \uCC38\uAC00\uC790\uAC00 \uB429\uB2C8\uB2E4.")
    }
    /**
     * A single escaped symbol at 28.sp, the largest size in this file.
     */
    internal val `lambda$-1977870072`: @Composable (RowScope.() -> Unit) = {
        Text("\u22EE", color = ink, fontSize = 28.sp)
    }
    internal val `lambda$1637119442`: @Composable (RowScope.() -> Unit) = {
        Text("\uCDE8\uC18C", color = cyan)
    }
    internal val `lambda$-1085435218`: @Composable (RowScope.() -> Unit) = {
        Text("\uCDE8\uC18C", color = cyan)
    }
    internal val `lambda$650673225`: @Composable (RowScope.() -> Unit) = {
        Text("\uB4A4\uB85C", color = cyan)
    }
    internal val `lambda$1949610290`: @Composable (RowScope.() -> Unit) = {
        Text("\uBB34\uC804 \uD654\uBA74", color = cyan, fontSize = 18.sp)
    }
}
