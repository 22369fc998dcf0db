/*
 * Wraps the navigateTarget call as a function object that takes an AppMoreTarget: the constructor
 * captures the nav controller, context, primary routes, current route and active-primary state,
 * and each invoke passes them along with the target.
 */
package com.mitato.android.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.mitato.android.core.model.AppMoreTarget

internal class NavigateTargetHandler(
    private val navController: NavHostController,
    private val context: Context,
    private val primaryRoutes: Set<String>,
    private val currentRoute: String,
    private val activePrimary: MutableState<String>,
) : (AppMoreTarget) -> Unit {
    override fun invoke(target: AppMoreTarget) {
        navigateTarget(
            navController = navController,
            context = context,
            primaryRoutes = primaryRoutes,
            currentRoute = currentRoute,
            activePrimary = activePrimary,
            target = target,
        )
    }
}
