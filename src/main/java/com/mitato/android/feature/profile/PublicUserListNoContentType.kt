package com.mitato.android.feature.profile

/** Default row content type: no row declares one. */
object PublicUserListNoContentType : (Any?) -> Any? {
  /**
   * Ignores the item, so every row gets the same null content type.
   */
  override fun invoke(item: Any?): Any? = null
}
