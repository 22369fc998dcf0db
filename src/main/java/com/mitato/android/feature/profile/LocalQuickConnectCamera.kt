/*
 * Scans QR codes from the back camera while showing a live preview in a TextureView. start() waits
 * for the view's surface, open() picks the camera and stream sizes and opens the device,
 * configure() builds a session that feeds both the preview surface and an ImageReader, and scan()
 * decodes the luminance plane of analysis frames on the camera thread. A decoded value or a
 * failure sets completed, which stops further decoding and reporting, and is posted to the main
 * thread as onResult or onError unless close() has run by then. close() marks the instance closed
 * and releases the camera objects on the camera thread.
 */
package com.mitato.android.feature.profile

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import android.view.TextureView

import androidx.core.content.ContextCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

import kotlin.math.abs

internal class LocalQuickConnectCamera(
    private val context: Context,
    private val view: TextureView,
    private val onResult: (String) -> Unit,
    private val onError: (String) -> Unit
) {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Camera callbacks, the image listener and the release in close() all run on this thread,
     * which is started as soon as the object is built.
     */
    private val thread = HandlerThread("MitaTo-QR-camera").also { it.start() }
    private val handler = Handler(thread.looper)
    /**
     * Delivers onResult and onError on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Limiting the formats to QR_CODE keeps the reader from trying other barcode types on each
     * frame.
     */
    private val decoder = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var images: ImageReader? = null
    private var preview: Surface? = null
    private var previewSize: Size? = null
    /**
     * Used until the real value is read in open(). A value of 90 or 270 swaps width and height in
     * the ratio and transform math.
     */
    private var sensorOrientation = 90
    /**
     * Keeps open() from running twice when the surface is available both at start() and through
     * the listener.
     */
    private var started = false
    /**
     * Set on the caller's thread and read on the camera and main threads, hence volatile.
     */
    @Volatile private var closed = false
    @Volatile private var completed = false
    /**
     * True while the camera opens or the session configures: close() then leaves the thread
     * running for that callback, which releases what it brings. A request that throws brings no
     * callback and clears it. released is read and written on the camera thread only.
     */
    @Volatile private var awaitingCallback = false
    private var released = false
    /**
     * Time of the last decode attempt, used to throttle scan() to one attempt per 150 ms.
     */
    private var lastScan = 0L

    fun start() {
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = open(texture, width, height)
            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
                configurePreviewTransform(width, height)
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                close()
                return true
            }
            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
        // The listener is not called for a surface that already exists, so open directly in that
        // case.
        if (view.isAvailable) view.surfaceTexture?.let { open(it, view.width, view.height) }
    }

    @SuppressLint("MissingPermission")
    private fun open(texture: SurfaceTexture, viewWidth: Int, viewHeight: Int) {
        if (closed || started) return
        started = true
        try {
            // The first back-facing camera in the list is used. With none, the scan fails at once.
            val cameraId = manager.cameraIdList.firstOrNull { id ->
                manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: return fail()
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return fail()
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            val previewSizes = map.getOutputSizes(SurfaceTexture::class.java).orEmpty().toList()
            if (previewSizes.isEmpty()) return fail()
            // Sizes between 640x480 and 1920x1080 are preferred. If none fall in range, every size
            // is a candidate.
            val filteredPreviewSizes = previewSizes.filter { it.width in 640..1920 && it.height in 480..1080 }
            val candidates = filteredPreviewSizes.ifEmpty { previewSizes }
            // coerceAtLeast avoids division by zero before layout. For example, a 1080x1920 view
            // gives 0.5625.
            val targetRatio = viewWidth.coerceAtLeast(1).toFloat() / viewHeight.coerceAtLeast(1)
            fun ratioScore(size: Size): Float {
                // With a sensor at 90 degrees, a 1920x1080 size gives 1080/1920 = 0.5625, a score
                // of 0 against a 1080x1920 view.
                val ratio = if (sensorOrientation % 180 != 0) size.height.toFloat() / size.width
                else size.width.toFloat() / size.height
                return abs(ratio - targetRatio)
            }
            // Best aspect-ratio match first, then closest to 1280x960 pixels.
            val chosen = candidates.minWithOrNull(compareBy<Size> { ratioScore(it) }.thenBy { abs(it.width.toLong() * it.height - 1_228_800L) })
                ?: return fail()
            previewSize = chosen
            // Analysis frames closest to 640x480 pixels.
            val analysisSize = map.getOutputSizes(ImageFormat.YUV_420_888)?.minByOrNull { abs(it.width.toLong() * it.height - 307_200L) } ?: return fail()
            // The buffer size must be set before the Surface is made so frames arrive at the
            // chosen size.
            texture.setDefaultBufferSize(chosen.width, chosen.height)
            configurePreviewTransform(viewWidth, viewHeight)
            // Before layout the view reports zero size and the transform is skipped, so it is
            // applied again once the view has been laid out.
            if (viewWidth <= 0 || viewHeight <= 0) view.post { configurePreviewTransform(view.width, view.height) }
            preview = Surface(texture)
            // Two buffers are enough because scan() takes only the newest frame and closes every
            // frame it takes.
            images = ImageReader.newInstance(analysisSize.width, analysisSize.height, ImageFormat.YUV_420_888, 2).apply {
                setOnImageAvailableListener({ reader -> scan(reader) }, handler)
            }
            // On a missing permission the reader and surface stay allocated until close() releases
            // them.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return fail()
            // Set before openCamera so that a close() arriving in between leaves the thread alive
            // for onOpened or onError.
            awaitingCallback = true
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    settled()
                    // If close() ran while the device was opening, its release found no device, so
                    // the camera is closed here.
                    if (closed) camera.close() else {
                        device = camera
                        configure(camera)
                    }
                }
                override fun onDisconnected(camera: CameraDevice) { settled(); camera.close(); fail() }
                override fun onError(camera: CameraDevice, error: Int) { settled(); camera.close(); fail() }
            }, handler)
        } catch (_: Exception) { awaitingCallback = false; fail() }
    }

    /**
     * Center-crops the preview to fill the view. For example, 1280x960 at 90 degrees gives
     * 960x1280, and a 1080x1920 view gives scale max(1.125, 1.5) = 1.5. The result is x scale
     * 960*1.5/1080 ≈ 1.33 and y scale 1.0, so the sides are cut off.
     */
    private fun configurePreviewTransform(width: Int, height: Int) {
        val size = previewSize ?: return
        if (closed || width <= 0 || height <= 0) return
        val previewWidth = (if (sensorOrientation % 180 != 0) size.height else size.width).toFloat()
        val previewHeight = (if (sensorOrientation % 180 != 0) size.width else size.height).toFloat()
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        val scale = maxOf(viewWidth / previewWidth, viewHeight / previewHeight)
        val matrix = Matrix().apply {
            setScale(previewWidth * scale / viewWidth, previewHeight * scale / viewHeight, viewWidth / 2f, viewHeight / 2f)
        }
        view.setTransform(matrix)
    }

    /**
     * Runs on the camera thread from onOpened. A missing surface or reader reports failure.
     */
    private fun configure(camera: CameraDevice) {
        val output = preview ?: return fail()
        val analysis = images?.surface ?: return fail()
        try {
            // Same rule as in open(): close() must keep the thread alive until this session
            // callback arrives.
            awaitingCallback = true
            @Suppress("DEPRECATION")
            camera.createCaptureSession(listOf(output, analysis), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(cameraSession: CameraCaptureSession) {
                    settled()
                    // The session was not stored before close() ran, so it is closed here instead.
                    if (closed) return cameraSession.close()
                    session = cameraSession
                    try {
                        // Every repeated frame goes to both the preview and the analysis reader,
                        // with continuous autofocus so a code held close can sharpen.
                        cameraSession.setRepeatingRequest(camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                            addTarget(output)
                            addTarget(analysis)
                            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        }.build(), null, handler)
                    } catch (_: Exception) { fail() }
                }
                override fun onConfigureFailed(cameraSession: CameraCaptureSession) { settled(); cameraSession.close(); fail() }
            }, handler)
        } catch (_: Exception) { awaitingCallback = false; fail() }
    }

    private fun scan(reader: ImageReader) {
        // acquireLatestImage drops older queued frames. A null result means no frame is waiting.
        val image = try { reader.acquireLatestImage() } catch (_: IllegalStateException) { null } ?: return
        try {
            // Throttled frames are still closed in finally. At about 33 ms per frame, roughly one
            // frame in five is decoded.
            if (closed || completed || SystemClock.elapsedRealtime() - lastScan < 150) return
            lastScan = SystemClock.elapsedRealtime()
            val width = image.width
            val height = image.height
            // Only the Y (luminance) plane is needed for decoding.
            val plane = image.planes[0]
            val source = plane.buffer
            // rowStride can exceed width, so rows are copied one by one into a tightly packed
            // array.
            val bytes = ByteArray(width * height)
            for (row in 0 until height) {
                val rowOffset = row * plane.rowStride
                // With a pixel stride of 1 a row is one bulk read. Otherwise each byte is read at
                // its absolute offset.
                if (plane.pixelStride == 1) {
                    source.position(rowOffset)
                    source.get(bytes, row * width, width)
                } else {
                    for (column in 0 until width) bytes[row * width + column] = source.get(rowOffset + column * plane.pixelStride)
                }
            }
            // The whole frame is decoded, without horizontal flip.
            val luminance = PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false)
            val result = try {
                decoder.decodeWithState(BinaryBitmap(HybridBinarizer(luminance)))
            } catch (_: ReaderException) {
                null
            } finally {
                // Resets the reader's state after every attempt, successful or not.
                decoder.reset()
            }
            val value = result?.text?.trim().orEmpty()
            // Empty text, or text longer than 256 characters, is ignored and scanning goes on.
            if (value.isNotEmpty() && value.length <= 256) {
                completed = true
                // closed is checked again on the main thread because close() may run between the
                // post and its execution.
                main.post { if (!closed) onResult(value) }
            }
        } catch (_: RuntimeException) {
        } finally {
            // Every acquired image is closed, so the reader's two buffers never run out.
            image.close()
        }
    }

    private fun fail() {
        // After a result or an earlier error, further failures are ignored.
        if (closed || completed) return
        completed = true
        // The same message is shown whatever the cause of the failure.
        main.post { if (!closed) onError("دوربین باز نشد؛ دسترسی دوربین و وجود دوربین پشت را بررسی کنید") }
    }

    /**
     * On the camera thread, when the open or configure callback that close() may have waited for
     * has come: the thread quits here if close() has already released the rest.
     */
    private fun settled() {
        awaitingCallback = false
        if (released) thread.quitSafely()
    }

    /**
     * Safe to call more than once. Resources are released on the camera thread in order: session,
     * device, reader, surface. The thread quits even if a release throws, unless an open or
     * configure callback is still to come; that callback quits it.
     */
    fun close() {
        if (closed) return
        closed = true
        // Detaching the listener stops later surface events from calling open() or the transform.
        view.surfaceTextureListener = null
        // Posting to the camera thread orders the release after callbacks already queued there and
        // keeps it from running while scan() holds a frame.
        handler.post {
            try {
                try { session?.close() } catch (_: RuntimeException) {}
                try { device?.close() } catch (_: RuntimeException) {}
                try { images?.close() } catch (_: RuntimeException) {}
                try { preview?.release() } catch (_: RuntimeException) {}
            } finally {
                released = true
                if (!awaitingCallback) thread.quitSafely()
            }
        }
    }
}
