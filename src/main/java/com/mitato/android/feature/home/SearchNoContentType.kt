/*
 * Content-type function returning null for any item, including null.
 */
package com.mitato.android.feature.home

internal val SearchNoContentType = { _: Any? -> null }
