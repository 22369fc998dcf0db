/*
 * A click handler, held as an object, that passes one quick link's target to the navigation
 * callback.
 */
package com.mitato.android.feature.home

import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.AppQuickLink

internal class QuickLinkClick(
    private val onNavigateTarget: (AppMoreTarget) -> Unit,
    private val link: AppQuickLink,
) : () -> Unit {
    override fun invoke() = onNavigateTarget(link.target)
}
