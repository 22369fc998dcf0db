package com.mitato.android.feature.home

private val SearchNoItemKey = { _: Any? -> null }
