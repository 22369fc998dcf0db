package com.mitato.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.mitato.stub.ApiStub
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * What the tests and the start command share: the API stand-in of stubs/, started once per run
 * on 127.0.0.1 and set as the app's API and analytics hosts before the application starts.
 */
object TestHost {
    val stub: ApiStub by lazy { ApiStub.start().also { it.useInApp() } }

    /** Saves what the activity's window shows as a PNG. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
