/*
 * Builds the player's media source factory on an HTTP data source with a fixed user agent, 12 s
 * connect and 25 s read timeouts, and redirects between http and https allowed.
 */
package com.mitato.android.core.network

import android.content.Context
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

fun mediaSourceFactory(context: Context): DefaultMediaSourceFactory {
    val httpFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("MitaTo-Android/1.0.24")
        .setConnectTimeoutMs(12_000)
        .setReadTimeoutMs(25_000)
        .setAllowCrossProtocolRedirects(true)
    return DefaultMediaSourceFactory(DefaultDataSource.Factory(context.applicationContext, httpFactory))
}
