/*
 * Returns a function that opens a camera dialog for scanning a quick-connect QR code, requesting
 * camera permission first when it is not yet granted. A shared show flag drives the flow: granted
 * permission sets it, the dialog shows while it is set, and a result, error or dismissal clears
 * it. The dialog starts LocalQuickConnectCamera on entering composition and closes it on leaving.
 */
package com.mitato.android.feature.profile

import android.Manifest
import android.content.pm.PackageManager
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * تابعی برمی‌گرداند که در صورت نیاز دسترسی دوربین را درخواست می‌کند و دیالوگ اسکن QR اتصال سریع را باز می‌کند.
 */
@Composable
fun rememberQuickConnectScanner(
    onResult: (String) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // rememberUpdatedState lets the permission callback and the dialog lambdas call the caller's
    // latest callbacks without being rebuilt.
    val currentOnResult by rememberUpdatedState(onResult)
    val currentOnError by rememberUpdatedState(onError)
    val showDialog = remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) showDialog.value = true else currentOnError("برای اسکن QR دسترسی دوربین لازم است")
    }
    // The dialog exists only while the flag is true, so clearing it disposes the dialog and closes
    // the camera.
    if (showDialog.value) {
        QuickConnectScannerDialog(
            onResult = {
                showDialog.value = false
                currentOnResult(it)
            },
            onError = {
                showDialog.value = false
                currentOnError(it)
            },
            onDismiss = { showDialog.value = false },
        )
    }
    // Keyed on context and launcher, the same function instance is returned across recompositions.
    return remember(context, launcher) {
        {
            // Permission is checked at call time, so a grant made since the last call is seen.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                showDialog.value = true
            } else {
                launcher.launch(Manifest.permission.CAMERA)
            }
        }
    }
}

@Composable
private fun QuickConnectScannerDialog(
    onResult: (String) -> Unit,
    onError: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val currentOnResult by rememberUpdatedState(onResult)
    val currentOnError by rememberUpdatedState(onError)
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val owner = LocalLifecycleOwner.current
    // The same TextureView is shared by the AndroidView factory and the camera, which renders into
    // it.
    val view = remember(context) { TextureView(context) }
    // Callbacks go through the updated-state values, so new lambdas do not recreate the camera.
    val camera = remember(context, view) {
        LocalQuickConnectCamera(
            context = context,
            view = view,
            onResult = { currentOnResult(it) },
            onError = { currentOnError(it) },
        )
    }
    // با رسیدن چرخهٔ حیات به ON_STOP دیالوگ بسته می‌شود؛ دوربین با خروج از ترکیب بسته می‌شود.
    DisposableEffect(camera, owner) {
        // ON_STOP dismisses the dialog, and disposal then closes the camera.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) currentOnDismiss()
        }
        owner.lifecycle.addObserver(lifecycleObserver)
        // The camera starts only after the lifecycle observer is registered.
        camera.start()
        onDispose {
            owner.lifecycle.removeObserver(lifecycleObserver)
            camera.close()
        }
    }
    // Back, outside taps and the cancel button only dismiss, without reporting an error.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFF151515)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(420.dp),
            ) {
                Text("QR اتصال سریع را مقابل دوربین بگیر", color = Color.White, modifier = Modifier.padding(16.dp))
                // weight(1f) gives the preview whatever height the 420dp column leaves after the
                // title and button.
                AndroidView(factory = { view }, modifier = Modifier.fillMaxWidth().weight(1f).background(Color.Black))
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("لغو") }
            }
        }
    }
}
