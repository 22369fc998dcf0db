package com.mitato.android.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Asks whether the user wants notifications. [onConfirm] accepts (the caller then asks the system
 * for the permission when needed); [onDismiss] declines, also when the dialog is closed outside.
 */
@Composable
fun NotificationConsentDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surface,
        title = { Text("اعلان‌ها", fontSize = 14.sp, fontWeight = FontWeight.Bold) },
        text = {
            Text(
                "برای باخبر شدن از قسمت‌های تازه، پاسخ به دیدگاه‌ها و پیام‌ها، اعلان‌ها را روشن کنید.",
                fontSize = 11.sp,
                lineHeight = 19.sp,
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("روشن کردن", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("فعلاً نه") }
        },
    )
}

/**
 * Shown when the system will no longer ask for the notification permission, so it can only be
 * given in the app's settings, which [onOpenSettings] opens.
 */
@Composable
fun NotificationPermissionSettingsDialog(onOpenSettings: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surface,
        title = { Text("اجازه‌ی اعلان", fontSize = 14.sp, fontWeight = FontWeight.Bold) },
        text = {
            Text(
                "اجازه‌ی نمایش اعلان خاموش است. برای دریافت اعلان‌ها آن را در تنظیمات برنامه روشن کنید.",
                fontSize = 11.sp,
                lineHeight = 19.sp,
            )
        },
        confirmButton = {
            TextButton(onClick = onOpenSettings) { Text("تنظیمات", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("بستن") }
        },
    )
}
