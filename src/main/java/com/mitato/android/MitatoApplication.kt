/*
 * Application entry point that owns the lazily built AppContainer, sets up notification channels
 * and starts the Firebase coordinator at launch, and supplies WorkManager and Coil with their
 * process-wide configuration.
 */
package com.mitato.android

import android.app.Application
import android.os.Build
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.mitato.android.core.notifications.PushNotifications
import java.io.File

class MitatoApplication : Application(), ImageLoaderFactory, Configuration.Provider {
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        PushNotifications.ensureChannels(this)
        // Reading container here builds the whole graph during onCreate; channels are ensured
        // first so they exist before the coordinator starts.
        container.firebaseCoordinator.start()
    }

    /**
     * WorkManager starts on first use with this configuration, before the container's download
     * scheduler asks for it.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components {
                add(SvgDecoder.Factory())
                // API 28 and above decode animated images with the platform ImageDecoder; older
                // versions fall back to the GIF decoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .crossfade(true)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 0.16 else 0.10)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(File(cacheDir, "images"))
                    .maxSizeBytes(140L * 1024L * 1024L)
                    .build()
            }
            .build()
    }
}
