package com.mitato.android.feature.home

internal val SearchNoItemKey = { _: Any? -> null }
