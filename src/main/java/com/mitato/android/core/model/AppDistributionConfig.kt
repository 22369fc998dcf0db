/*
 * Bundles an optional account banner, social links and separate android and tv release data.
 */
package com.mitato.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AppDistributionConfig(
    val accountBanner: AppAdvertisement? = null,
    val social: List<AppSocialLink> = emptyList(),
    val android: AppRelease = AppRelease(),
    val tv: AppRelease = AppRelease()
)
