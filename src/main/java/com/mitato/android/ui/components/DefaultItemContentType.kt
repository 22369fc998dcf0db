package com.mitato.android.ui.components

/** Content type used when none is given: every item maps to null. */
object DefaultItemContentType : (Any?) -> Any? by { null }
