package kr.syvavo.hearyu.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// --- notices ---------------------------------------------------------------

@Composable fun NoticeScreen(title: String, detail: String, onHome: () -> Unit) {
    // Generic notice page: the caller supplies both texts, and onHome is the only action offered.
    Page {
        Kicker("안내")
        Title(title)
        Text(
            detail,
            color = Mute,
            fontSize = 18.sp,
        )
        // A fixed 20dp gap keeps the home button clear of the detail text, however many lines it
        // wraps to.
        Spacer(Modifier.height(20.dp))
        PrimaryButton("홈으로", action = onHome)
    }
}

// Tells, in plain words, whether an invite code has expired or until when it can be used.
private fun expiryLine(ms: Long): String =
    if (ms <= System.currentTimeMillis()) {
        "이 코드는 만료됐어요. 재발급하면 새 코드가 나옵니다."
    } else {
        "이 코드는 " + Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("M월 d일 HH:mm")) +
            "까지 쓸 수 있어요. 기본 24시간입니다."
    }
