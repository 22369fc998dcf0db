/*
 * Renders a square copy button that puts the given URL on the system clipboard as plain text and
 * briefly swaps its icon and accessibility label to a check mark. A counter in remembered state
 * drives the feedback: each successful copy increments it, and a keyed effect clears it back to
 * zero after a pause.
 */
package com.mitato.android.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mitato.android.R
import com.mitato.android.ui.theme.HexControlSize
import kotlinx.coroutines.delay

@Composable
fun CopyLinkButton(url: String) {
    val context = LocalContext.current
    // Keyed on url, so a new link starts with the idle icon; any nonzero value means "recently
    // copied".
    var copied by remember(url) { mutableIntStateOf(0) }
    // Resets the "copied" indicator after a short delay.
    LaunchedEffect(copied) {
        // Because each tap changes the key, the effect restarts: taps at 0 ms and 1000 ms (1 then
        // 2) reset the count at 2800 ms, not 1800.
        if (copied != 0) {
            delay(1800)
            copied = 0
        }
    }
    Surface(
        onClick = {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (clipboard != null) {
                // The clipboard call is wrapped so a thrown exception leaves the indicator
                // unchanged; the counter only advances after a successful set.
                runCatching {
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("لینک دانلود", url)
                    )
                }.onSuccess { copied++ }
            }
        },
        enabled = url.isNotBlank(),
        shape = RoundedCornerShape(HexControlSize.radius),
        color = Color(0xFF353535),
        contentColor = Color(0xFFE8E8E8),
        border = BorderStroke(0.7.dp, Color.White.copy(alpha = 0.10f)),
        modifier = Modifier
            .size(HexControlSize.height)
            .semantics {
                // The polite live region lets screen readers announce the label change after a
                // copy without interrupting speech.
                role = Role.Button; liveRegion = LiveRegionMode.Polite
            },
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                painter = painterResource(
                    if (copied != 0) R.drawable.ic_player_check else R.drawable.ic_copy_link
                ),
                contentDescription = if (copied != 0) "لینک کپی شد" else "کپی لینک دانلود",
                modifier = Modifier.size(17.dp),
            )
        }
    }
}
