package com.mitato.android.feature.profile

// Default content type: no type for any item.
val AvatarPickerNoContentType: (Any) -> Any? = { null }
