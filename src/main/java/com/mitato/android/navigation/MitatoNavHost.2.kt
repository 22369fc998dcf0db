package com.mitato.android.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.mitato.android.core.auth.AuthSession
import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.network.ExternalLinks

private fun MutableState<Boolean>.readFlagA(): Boolean = value

private fun MutableState<Boolean>.writeFlagA(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readFlagB(): Boolean = value

private fun MutableState<Boolean>.writeFlagB(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.readActivePrimary(): String = value

private fun MutableState<String>.writeActivePrimary(value: String) {
    this.value = value
}

private fun State<AuthSession>.readAuthSession(): AuthSession {
    val session = value
    return session
}

private fun State<NavBackStackEntry?>.readBackStackEntry(): NavBackStackEntry? {
    val entry = value
    return entry
}

private fun navigateRoot(
    primaryRoutes: Set<String>,
    currentRoute: String?,
    controller: NavHostController,
    activePrimary: MutableState<String>,
    route: String,
) = navigatePrimary(primaryRoutes, currentRoute, controller, activePrimary, route)

private fun navigateProfile(
    primaryRoutes: Set<String>,
    currentRoute: String?,
    controller: NavHostController,
    activePrimary: MutableState<String>,
) = navigatePrimary(primaryRoutes, currentRoute, controller, activePrimary, "profile")

private fun navigatePrimary(
    primaryRoutes: Set<String>,
    currentRoute: String?,
    controller: NavHostController,
    activePrimary: MutableState<String>,
    route: String,
) {
    // Routes outside primaryRoutes are ignored, so an unknown screen name does nothing.
    if (route !in primaryRoutes) return
    // Switching tabs first pops any nested screen back to the current tab's root, so only that
    // root is kept when the tab's stack is saved.
    if (route != activePrimary.readActivePrimary()) {
        collapseNestedStackToActivePrimary(currentRoute, primaryRoutes, controller, activePrimary)
        controller.navigate(route) {
            // Saving state on the pop and restoring it on navigate lets each primary tab come back
            // with its own stack. launchSingleTop stops a second copy of the tab route from being
            // pushed.
            popUpTo(controller.graph.findStartDestination().id) {
                saveState = true
            }
            launchSingleTop = true
            restoreState = true
        }
        activePrimary.writeActivePrimary(route)
    } else if (currentRoute != route) {
        // Reselecting the active tab from a nested screen pops back to the tab root and drops that
        // state.
        controller.popBackStack(route, inclusive = false, saveState = false)
    }
}

/**
 * When switching primary tabs we collapse any deep stack first.
 * This is a no-op if currently on a primary tab route.
 */
private fun collapseNestedStackToActivePrimary(
    currentRoute: String?,
    primaryRoutes: Set<String>,
    controller: NavHostController,
    activePrimary: MutableState<String>,
): Boolean {
    // On a nested screen, pop back to the last active primary route.
    if (currentRoute != null && currentRoute !in primaryRoutes) {
        // Returns false when the active tab route is not on the back stack. Callers here ignore
        // the result.
        return controller.popBackStack(activePrimary.readActivePrimary(), inclusive = false, saveState = false)
    }
    return false
}

private fun navigateTarget(
    controller: NavHostController,
    context: Context,
    primaryRoutes: Set<String>,
    currentRoute: String?,
    activePrimary: MutableState<String>,
    target: AppMoreTarget,
) {
    // Unknown types do nothing. Ids of zero or below are ignored.
    when (target.type) {
        "title" -> if (target.titleId > 0) controller.navigate(Routes.detail(target.titleId, target.commentId))
        "person" -> if (target.termId > 0) controller.navigate(Routes.person(target.termId))
        "user_list" -> if (target.listId > 0) controller.navigate(Routes.userList(target.listId, target.commentId, target.openComments)) {
            launchSingleTop = true
        }

        "hex_list", "taxonomy" -> controller.navigate(
            when (target.archiveKind) {
                "top250" -> Routes.top250(target)
                "collections" -> "collections"
                else -> Routes.archive(target)
            },
        )

        "screen" -> when (target.screen.lowercase()) {
            "favorites", "saved", "bookmarks" -> controller.navigate(Routes.profileSection("saved")) {
                launchSingleTop = true
            }
            "continue_watching", "continue", "progress" -> controller.navigate(Routes.profileSection("continue")) {
                launchSingleTop = true
            }
            else -> navigateRoot(primaryRoutes, currentRoute, controller, activePrimary, target.screen)
        }

        "favorites", "bookmarks", "saved" -> controller.navigate(Routes.profileSection("saved")) {
            launchSingleTop = true
        }

        "continue_watching", "progress", "continue" -> controller.navigate(Routes.profileSection("continue")) {
            launchSingleTop = true
        }

        "url" -> if (target.url.isNotBlank()) ExternalLinks.open(context, target.url)
        "none" -> Unit
    }
}
