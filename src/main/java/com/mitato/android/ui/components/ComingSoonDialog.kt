/*
 * Shows a modal dialog that tells the user a title is not yet released and offers buttons for two
 * social links taken from the caller's list. Each button is enabled only when its link passes
 * ExternalLinks.validated, and a click tries ExternalLinks.open and reports a failure through
 * MitatoMessageCenter. The dialog never hides itself: every close path calls onDismiss, so the
 * caller must stop composing it there.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.mitato.android.core.model.AppSocialLink
import com.mitato.android.core.network.ExternalLinks
import com.mitato.android.ui.theme.HexRadius

@Composable
fun ComingSoonDialog(socialLinks: List<AppSocialLink>, onDismiss: () -> Unit) {
    // Read once outside the Dialog so the same context is both a key for the remembered click
    // handlers and the one passed to ExternalLinks.open.
    val localContext = LocalContext.current
    // A back press or a tap outside reaches onDismiss here, the same callback as the close button.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(HexRadius.large),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "این عنوان به‌زودی منتشر می‌شود",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "جهت اطلاع از انتشار، زنگوله را روشن کرده و ما را در شبکه‌های اجتماعی دنبال کنید.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    lineHeight = 19.sp,
                    textAlign = TextAlign.Center,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The pair order fixes the button order, so the first id takes the first half
                    // of the row and the second id the second; each button's weight(1f) gives both
                    // an equal share.
                    listOf("telegram" to "تلگرام", "instagram" to "اینستاگرام").forEach { (id, label) ->
                        val url = socialLinks.firstOrNull { it.id == id }?.url.orEmpty()
                        // The button is disabled whenever validated returns null, such as when no
                        // matching link was found.
                        val enabled = ExternalLinks.validated(url) != null
                        OutlinedButton(
                            onClick = remember(localContext, url) { {
                                // A false result from open is the only case that posts the failure
                                // message.
                                if (!ExternalLinks.open(localContext, url)) {
                                    MitatoMessageCenter.show("باز کردن لینک انجام نشد")
                                }
                            } },
                            modifier = Modifier
                                .weight(1f)
                                .height(34.dp),
                            enabled = enabled,
                            shape = RoundedCornerShape(10.dp),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                        ) {
                            Text(label, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // Closing goes through the same onDismiss the Dialog uses for outside taps.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.height(32.dp),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text("بستن", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
