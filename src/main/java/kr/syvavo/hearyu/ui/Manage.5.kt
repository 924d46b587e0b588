package kr.syvavo.hearyu.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.take
import kotlin.text.trim

/** 신고 사유 고르고, 덧붙일 말을 적어 보낸다 — 이유 하나는 골라야 한다. */
@Composable
private fun ReportDialog(nickname: String, onDismiss: () -> Unit, onSend: (String, String) -> Unit) {
    // Empty means no reason picked, which keeps the send button disabled.
    var reason by remember { mutableStateOf("") }
    // Stored untrimmed while typing; only the sent copy is trimmed.
    var detail by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surface, titleContentColor = ink, textContentColor = mute,
        title = { Text("${nickname}님 신고하기") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("무슨 일인지 골라 주세요. 운영자만 보고, 상대에게는 알리지 않아요.")
                // The code is stored and sent; only the label is shown.
                for ((code, label) in reportReasons) {
                    Row(
                        Modifier.fillMaxWidth()
                            .selectable(selected = reason == code, onClick = { reason = code }, role = Role.RadioButton)
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null because the whole Row is selectable, so a tap anywhere
                        // on the row, radio included, picks this reason through one touch target.
                        RadioButton(reason == code, onClick = null,
                            colors = RadioButtonDefaults.colors(mint, unselectedColor = mute))
                        Spacer(Modifier.padding(start = 12.dp))
                        Text(label, color = ink, fontSize = 18.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("덧붙일 말 (안 써도 돼요)")
                // Input is cut to its first 200 characters, so a longer paste is silently
                // shortened.
                Field(detail, "예: 오늘 오후 3시쯤", "덧붙일 말", { detail = it.take(200) })
            }
        },
        confirmButton = {
            TextButton(onClick = { onSend(reason, detail.trim()) }, enabled = reason.isNotBlank()) {
                // Uses the same test as enabled above, so the colour follows whether sending is
                // allowed.
                Text("신고 보내기", color = if (reason.isNotBlank()) coral else mute)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } },
    )
}
