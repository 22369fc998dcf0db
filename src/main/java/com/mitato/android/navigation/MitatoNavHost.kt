/*
 * Hosts the app's Compose navigation. One NavHost holds the primary tabs, the profile and the
 * pages pushed above them. A bottom bar, a global message host and a startup loader are layered
 * over it. The saveable activePrimaryRoute remembers the last primary destination while pushed
 * pages sit on top; switching tabs saves and restores each tab's back stack through the start
 * destination, and reselecting a tab pops back to its own page. Caller requests to open updates,
 * downloads or a notification wait until the startup loader has finished, then navigate and report
 * back through their callbacks, while screen and notification targets are turned into routes by
 * AppMoreTargets.
 */
package com.mitato.android.navigation

import android.content.Context
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.mitato.android.MitatoApplication
import com.mitato.android.core.analytics.AnalyticsDestination
import com.mitato.android.core.analytics.AnalyticsRouteArguments
import com.mitato.android.core.analytics.ForegroundAnalytics
import com.mitato.android.core.model.AppMoreTarget
import com.mitato.android.core.model.navigationTarget
import com.mitato.android.core.network.ExternalLinks
import com.mitato.android.core.notifications.NotificationLaunch
import com.mitato.android.feature.browse.ArchiveScreen
import com.mitato.android.feature.collections.CollectionsScreen
import com.mitato.android.feature.detail.DetailScreen
import com.mitato.android.feature.downloads.DownloadsScreen
import com.mitato.android.feature.home.ServerDrivenScreen
import com.mitato.android.feature.home.ServerDrivenSearchScreen
import com.mitato.android.feature.notifications.NotificationsScreen
import com.mitato.android.feature.person.PersonScreen
import com.mitato.android.feature.player.PlayerScreen
import com.mitato.android.feature.profile.AppUpdatesScreen
import com.mitato.android.feature.profile.HonorsScreen
import com.mitato.android.feature.profile.PlaybackDownloadSettingsPage
import com.mitato.android.feature.profile.ProfileScreen
import com.mitato.android.feature.profile.PublicUserListScreen
import com.mitato.android.feature.profile.PublicUserProfileScreen
import com.mitato.android.ui.components.EdgeSwipeBackContainer
import com.mitato.android.ui.components.MitatoBottomBar
import com.mitato.android.ui.components.MitatoGlobalMessageHost
import com.mitato.android.ui.components.MitatoStartupLoader
import kotlinx.coroutines.launch

/**
 * Forward enter for pushed pages: a 160 ms fade-in combined with a 180 ms scale from 98.5% to full
 * size; the + runs both at once. Tab routes pass no transitions and so use the NavHost defaults.
 */
private fun instagramPageEnter(): EnterTransition =
    fadeIn(animationSpec = tween(160)) +
        scaleIn(animationSpec = tween(180), initialScale = 0.985f)

/**
 * The page being covered only fades, over 110 ms, which is shorter than the enter so it is gone
 * before the new page settles.
 */
private fun instagramPageExit(): ExitTransition =
    fadeOut(animationSpec = tween(110))

/**
 * The page revealed by a back step starts at 99.5% scale, a smaller jump than the 98.5% used going
 * forward.
 */
private fun instagramPagePopEnter(): EnterTransition =
    fadeIn(animationSpec = tween(140)) +
        scaleIn(animationSpec = tween(160), initialScale = 0.995f)

/**
 * The page being popped fades over 130 ms and shrinks to 98.5% over 150 ms, the reverse of the
 * forward enter.
 */
private fun instagramPagePopExit(): ExitTransition =
    fadeOut(animationSpec = tween(130)) +
        scaleOut(animationSpec = tween(150), targetScale = 0.985f)

/**
 * openUpdates, openDownloads and notificationLaunch are requests that are acted on only after
 * startup has finished; each matching callback runs after its navigation has been issued, so the
 * caller can clear the request. profileAvatarUrl is only a fallback for when the signed-in user
 * has no non-blank avatar.
 */
@Composable
fun MitatoNavHost(
    profileAvatarUrl: String? = null,
    openUpdates: Boolean = false,
    onUpdatesOpened: () -> Unit = {},
    openDownloads: Boolean = false,
    onDownloadsOpened: () -> Unit = {},
    notificationLaunch: NotificationLaunch? = null,
    onNotificationLaunchHandled: () -> Unit = {},
    onStartupCompleted: () -> Unit = {}
) {
    // The controller and its back stack are remembered across recompositions, and every route
    // below is registered on it.
    val navController = rememberNavController()
    val context = LocalContext.current
    // This cast throws if the application class is not MitatoApplication.
    val app = context.applicationContext as MitatoApplication
    // Used only for the mark-read call, so that call runs in the host's scope and is not cancelled
    // when the notification effect restarts after its key changes.
    val coroutineScope = rememberCoroutineScope()
    // The session is collected only while the lifecycle is at least STARTED; it drives the avatar,
    // hides the bar on a logged-out profile, and gates marking notifications read.
    val accountSessionState = app.container.authSessionStore.session.collectAsStateWithLifecycle()
    // A blank avatar counts as missing, so it falls through to profileAvatarUrl instead of showing
    // an empty image.
    val accountAvatarUrl = accountSessionState.value.user?.resolvedAvatarUrl()?.takeUnless { it.isBlank() }
    val resolvedAvatarUrl = accountAvatarUrl ?: profileAvatarUrl
    // Saveable so that a recreated activity does not show the startup loader again.
    var startupFinished by rememberSaveable { mutableStateOf(false) }
    // Set by the tab screens through onChromeHiddenChange; while true the bottom bar is not drawn.
    var pageChromeHidden by rememberSaveable { mutableStateOf(false) }
    // The last primary destination the user was on, kept while pushed pages cover it. It is the
    // tab to pop back to and the tab the bar highlights.
    var activePrimaryRoute by rememberSaveable { mutableStateOf(RootTab.Home.route) }
    val startupComplete = startupFinished
    // Read as state, so each navigation recomposes the host and refreshes currentRoute.
    val backEntry by navController.currentBackStackEntryAsState()
    // This is the route pattern of the destination, not the filled-in path, so comparisons below
    // use patterns such as the player's full template.
    val currentRoute = backEntry?.destination?.route
    // Routes of every RootTab entry; the bar highlights only these.
    val rootRoutes = RootTab.entries.map { it.route }.toSet()
    // Root tabs plus the profile tab count as primary destinations.
    val primaryRoutes = rootRoutes + "profile"
    val profileTabSelected = activePrimaryRoute == "profile"
    // The bar hides before startup, while a page hides chrome, on the player, and on the profile
    // when logged out. The player string must match that composable's route pattern exactly:
    // navigating to a player path for title 12 still yields this pattern as the destination route.
    val showBottomBar = startupComplete && !pageChromeHidden && currentRoute != "player/{titleId}?season={season}&episode={episode}&variant={variant}" && !(currentRoute == "profile" && !accountSessionState.value.loggedIn)

    // Runs on entering composition as well, so after recreation with startupFinished already saved
    // as true the callback fires again.
    LaunchedEffect(startupComplete) {
        if (startupComplete) onStartupCompleted()
    }

    // The lifecycle of the owner around the host, not of a back stack entry, so tracking follows
    // the app being in the foreground.
    val analyticsLifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on route and arguments, so every new destination, or the same route with other
    // arguments, cancels the previous tracking loop and starts a new one.
    LaunchedEffect(analyticsLifecycle, currentRoute, backEntry?.arguments) {
        // Keeps activePrimaryRoute in step when a primary route is reached by back presses or by a
        // plain navigate such as the detail page's onOpenProfile. The !! cannot fail, since null
        // is never in primaryRoutes.
        if (currentRoute in primaryRoutes) activePrimaryRoute = currentRoute!!
        val route = currentRoute ?: return@LaunchedEffect
        // Keys absent from the bundle read as 0 or empty strings, so one argument set fits every
        // route.
        val arguments = backEntry?.arguments
        val destination = AnalyticsDestination.from(
            route,
            AnalyticsRouteArguments(
                titleId = arguments?.getInt("titleId") ?: 0,
                personId = arguments?.getInt("personId") ?: 0,
                userId = arguments?.getInt("userId") ?: 0,
                listId = arguments?.getInt("listId") ?: 0,
                termId = arguments?.getInt("termId") ?: 0,
                taxonomy = arguments?.getString("taxonomy").orEmpty(),
                contentType = arguments?.getString("contentType").orEmpty(),
                title = arguments?.getString("title").orEmpty(),
                section = arguments?.getString("section").orEmpty()
            )
        ) ?: return@LaunchedEffect
        // A fresh tracker for each destination.
        val analytics = ForegroundAnalytics()
        // The block runs each time the lifecycle re-enters STARTED, so bringing the app back to
        // the foreground tracks the current destination again.
        analyticsLifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            analytics.track(context, destination)
        }
    }

    // shouldRestore is read before navigating because currentRoute is a snapshot from this
    // composition. When leaving a pushed page, the single-top restore afterwards brings back the
    // saved stack of the target tab.
    fun navigatePrimary(target: String) {
        val shouldRestore = currentRoute !in primaryRoutes
        navigatePrimaryTab(navController, activePrimaryRoute, target)
        activePrimaryRoute = target
        if (shouldRestore) {
            restorePrimaryTabState(navController, target)
        }
    }

    // The profile is pushed with a plain single-top navigate on top of whatever is shown, so the
    // page below stays on the stack; navigatePrimaryTab pops it away when another tab is chosen
    // later.
    fun navigateProfile() {
        val shouldRestore = currentRoute !in primaryRoutes
        navController.navigate("profile") { launchSingleTop = true }
        activePrimaryRoute = "profile"
        if (shouldRestore) {
            restorePrimaryTabState(navController, "profile")
        }
    }

    // From a pushed page the stack is first popped back to the active tab. For example, on a
    // detail page opened from Series, tapping Movies pops to Series and then switches, so the
    // detail page is not saved into the Series stack.
    fun navigateRoot(route: String) {
        if (currentRoute != null && currentRoute !in primaryRoutes) {
            navigatePrimaryRoot(navController, currentRoute, activePrimaryRoute, primaryRoutes)
        }
        navigatePrimary(route)
    }

    // A target that maps to no route is dropped; primary routes switch tabs, and any other route
    // is pushed single-top.
    fun navigateTarget(target: AppMoreTarget) {
        val route = AppMoreTargets.route(context, target) ?: return
        if (route in primaryRoutes) {
            navigatePrimary(route)
        } else {
            navController.navigate(route) { launchSingleTop = true }
        }
    }

    // Selects the profile tab first, then pushes the updates page above it, so back from updates
    // returns to the profile.
    LaunchedEffect(openUpdates, startupComplete) {
        if (!startupComplete || !openUpdates) return@LaunchedEffect
        navigatePrimary("profile")
        navController.navigate("app_updates") { launchSingleTop = true }
        onUpdatesOpened()
    }
    // Same order as the updates request: profile tab first, then downloads pushed above it.
    LaunchedEffect(openDownloads, startupComplete) {
        if (!startupComplete || !openDownloads) return@LaunchedEffect
        navigatePrimary("profile")
        navController.navigate("downloads") { launchSingleTop = true }
        onDownloadsOpened()
    }
    // Waits on both keys, so a notification that arrives during startup is handled once the loader
    // finishes.
    LaunchedEffect(notificationLaunch, startupComplete) {
        val launch = notificationLaunch ?: return@LaunchedEffect
        if (!startupComplete) return@LaunchedEffect
        val target = launch.toAppMoreTarget()
        // Message notifications, and launches whose target type is "none", open the notifications
        // page on the launch's tab and id. Any other target goes through navigateTarget, where a
        // target with no route does nothing.
        if (launch.destinationType != "message" && target.type != "none") {
            navigateTarget(target)
        } else {
            navController.navigate(Routes.notifications(launch.tab, launch.notificationId)) { launchSingleTop = true }
        }
        // Marking read needs a real id and a signed-in session; an id of 0 or below is skipped.
        if (launch.notificationId > 0 && accountSessionState.value.loggedIn) {
            coroutineScope.launch {
                NotificationLaunchSync.markRead(app, launch)
            }
        }
        // Called after navigation has been issued, whether or not the mark-read call has finished.
        onNotificationLaunchHandled()
    }

    // Children of a Box are drawn in order, so the startup loader added last covers the pages, the
    // bar and the message host until it finishes.
    Box(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Home is the start destination; tab switches pop up to it with saveState, so
                // every tab's stack is saved against it.
                NavHost(navController = navController, startDestination = RootTab.Home.route) {
                    // The three content tabs share ServerDrivenScreen and differ only in
                    // screenIdentifier. User-list ids of 0 or below are ignored.
                    composable(RootTab.Home.route) {
                        ServerDrivenScreen(
                            screenIdentifier = "home",
                            onOpenTitle = { navController.navigate(Routes.detail(it)) },
                            onPlayTitle = { id, season, episode -> navController.navigate(Routes.player(id, season, episode)) },
                            onNavigateTarget = ::navigateTarget,
                            onOpenUserList = { listId -> if (listId > 0) navController.navigate(Routes.userList(listId)) { launchSingleTop = true } },
                            onChromeHiddenChange = { hidden -> pageChromeHidden = hidden }
                        )
                    }
                    composable(RootTab.Movies.route) {
                        ServerDrivenScreen(
                            screenIdentifier = "movies",
                            onOpenTitle = { navController.navigate(Routes.detail(it)) },
                            onPlayTitle = { id, season, episode -> navController.navigate(Routes.player(id, season, episode)) },
                            onNavigateTarget = ::navigateTarget,
                            onOpenUserList = { listId -> if (listId > 0) navController.navigate(Routes.userList(listId)) { launchSingleTop = true } },
                            onChromeHiddenChange = { hidden -> pageChromeHidden = hidden }
                        )
                    }
                    composable(RootTab.Series.route) {
                        ServerDrivenScreen(
                            screenIdentifier = "series",
                            onOpenTitle = { navController.navigate(Routes.detail(it)) },
                            onPlayTitle = { id, season, episode -> navController.navigate(Routes.player(id, season, episode)) },
                            onNavigateTarget = ::navigateTarget,
                            onOpenUserList = { listId -> if (listId > 0) navController.navigate(Routes.userList(listId)) { launchSingleTop = true } },
                            onChromeHiddenChange = { hidden -> pageChromeHidden = hidden }
                        )
                    }
                    // The search tab takes people as well as titles, but has no user-list
                    // callback.
                    composable(RootTab.Search.route) {
                        ServerDrivenSearchScreen(
                            onOpenTitle = { navController.navigate(Routes.detail(it)) },
                            onOpenPerson = { personId -> navController.navigate(Routes.person(personId)) },
                            onPlayTitle = { id, season, episode -> navController.navigate(Routes.player(id, season, episode)) },
                            onNavigateTarget = ::navigateTarget,
                            onChromeHiddenChange = { hidden -> pageChromeHidden = hidden }
                        )
                    }
                    // A chosen collection becomes a category taxonomy target and goes through
                    // navigateTarget, so AppMoreTargets.route picks its page.
                    composable("collections", enterTransition = { instagramPageEnter() }, exitTransition = { instagramPageExit() }, popEnterTransition = { instagramPagePopEnter() }, popExitTransition = { instagramPagePopExit() }) {
                        EdgeSwipeBackContainer(onBack = { navController.popBackStack() }) {
                            CollectionsScreen(onBack = { navController.popBackStack() }, onCollection = { item -> navigateTarget(AppMoreTarget(type = "taxonomy", termId = item.id, taxonomy = "category", title = item.name, contentType = "all")) })
                        }
                    }
                    // termId is required. title and contentType have defaults. This page always
                    // uses the "category" taxonomy with no list and shows the ranks.
                    composable("top250/{termId}?title={title}&contentType={contentType}", arguments = listOf(navArgument("termId") { type = NavType.IntType }, navArgument("title") { type = NavType.StringType; defaultValue = "۲۵۰ برتر" }, navArgument("contentType") { type = NavType.StringType; defaultValue = "all" }), enterTransition = { instagramPageEnter() }, exitTransition = { instagramPageExit() }, popEnterTransition = { instagramPagePopEnter() }, popExitTransition = { instagramPagePopExit() }) {
                        // Falls back to 0 only when the entry has no argument bundle at all.
                        val termId = it.arguments?.getInt("termId") ?: 0
                        val title = it.arguments?.getString("title").orEmpty()
                        val contentType = it.arguments?.getString("contentType").orEmpty()
                        EdgeSwipeBackContainer(onBack = { navController.popBackStack() }) {
                            ArchiveScreen(title = title, contentType = contentType, taxonomy = "category", termId = termId, hexListId = 0, onBack = { navController.popBackStack() }, onTitle = { navController.navigate(Routes.detail(it)) }, onNavigateTarget = ::navigateTarget, showRank = true)
                        }
                    }
                    // Every argument has a default, so a bare "archive" route is valid; listId
                    // reaches the screen as hexListId.
                    composable("archive?taxonomy={taxonomy}&termId={termId}&listId={listId}&contentType={contentType}&title={title}", arguments = listOf(navArgument("taxonomy") { type = NavType.StringType; defaultValue = "" }, navArgument("termId") { type = NavType.IntType; defaultValue = 0 }, navArgument("listId") { type = NavType.IntType; defaultValue = 0 }, navArgument("contentType") { type = NavType.StringType; defaultValue = "" }, navArgument("title") { type = NavType.StringType; defaultValue = "" }), enterTransition = { instagramPageEnter() }, exitTransition = { instagramPageExit() }, popEnterTransition = { instagramPagePopEnter() }, popExitTransition = { instagramPagePopExit() }) {
                        val title = it.arguments?.getString("title").orEmpty()
                        val contentType = it.arguments?.getString("contentType").orEmpty()
                        val taxonomy = it.arguments?.getString("taxonomy").orEmpty()
                        val termId = it.arguments?.getInt("termId") ?: 0
                        val listId = it.arguments?.getInt("listId") ?: 0
                        EdgeSwipeBackContainer(onBack = { navController.popBackStack() }) {
                            ArchiveScreen(title = title, contentType = contentType, taxonomy = taxonomy, termId = termId, hexListId = listId, onBack = { navController.popBackStack() }, onTitle = { navController.navigate(Routes.detail(it)) }, onNavigateTarget = ::navigateTarget)
                        }
                    }
                    // Reached from the updates request; it has neither page transitions nor an
                    // edge-swipe container.
                    composable("app_updates") {
                        AppUpdatesScreen(onBack = { navController.popBackStack() })
                    }
                    // The profile tab's own page. Its pattern "profile" is in primaryRoutes,
                    // unlike "profile/{section}" below.
                    composable("profile") {
                        ProfileScreen(
                            onOpenOfflineDownloads = { navController.navigate("downloads") { launchSingleTop = true } },
                            onOpenTitle = { navController.navigate(Routes.detail(it)) },
                            onOpenComment = { navigateTarget(it.navigationTarget()) },
                            onOpenHonors = { navController.navigate(Routes.honors()) { launchSingleTop = true } },
                            onOpenNotifications = { navController.navigate(Routes.notifications()) { launchSingleTop = true } },
                            onPlayTitle = { id, season, episode -> navController.navigate(Routes.player(id, season, episode)) }
                        )
                    }
                    // Pushed by AppMoreTargets for the saved and continue sections. Its pattern is
                    // not a primary route, so tab switches collapse it like any other pushed page.
                    composable("profile/{section}", arguments = listOf(navArgument("section") { type = NavType.StringType }), enterTransition = { instagramPageEnter() }, exitTransition = { instagramPageExit() }, popEnterTransition = { instagramPagePopEnter() }, popExitTransition = { instagramPagePopExit() }) {
                        val section = it.arguments?.getString("section").orEmpty()
                        ProfileScreen(
                            section = section,
                            onOpenOfflineDownloads = { navController.navigate("downloads") { launchSingleTop = true } },
                            onOpenTitle = { navController.navigate(Routes.detail(it)) },
                            onOpenComment = { navigateTarget(it.navigationTarget()) },
                            onOpenHonors = { navController.navigate(Routes.honors()) { launchSingleTop = true } },
                            onOpenNotifications = { navController.navigate(Routes.notifications()) { launchSingleTop = true } },
                            onPlayTitle = { id, season, episode -> navController.navigate(Routes.player(id, season, episode)) }
                        )
                    }
                    composable("notifications?tab={tab}&messageId={messageId}", arguments = listOf(navArgument("tab") { type = NavType.StringType; defaultValue = "fresh" }, navArgument("messageId") { type = NavType.IntType; defaultValue = 0 }), enterTransition = { instagramPageEnter() }, exitTransition = { instagramPageExit() }, popEnterTransition = { instagramPagePopEnter() }, popExitTransition = { instagramPagePopExit() }) {
                        // The default fills in a missing tab, and ifBlank also covers a tab passed
                        // as an empty string.
                        val tab = it.arguments?.getString("tab").orEmpty().ifBlank { "fresh" }
                        // 0 means no message is targeted.
                        val targetMessageId = it.arguments?.getInt("messageId") ?: 0
                        EdgeSwipeBackContainer(onBack = { navController.popBackStack() }) {
                            NotificationsScreen(
                                initialTab = tab,
                                initialMessageId = targetMessageId,
                                onBack = { navController.popBackStack() },
                                onNavigateTarget = ::navigateTarget
                            )
                        }
                    }
                    composable("playback-download-settings", enterTransition = { instagramPageEnter() }, exitTransition = { instagramPageExit() }, popEnterTransition = { instagramPagePopEnter() }, popExitTransition = { instagramPagePopExit() }) {
                        EdgeSwipeBackContainer(onBack = { navController.popBackStack() }) {
                            PlaybackDownloadSettingsPage(onBack = { navController.popBackStack() })
                        }
                    }
                    composable("downloads", enterTransition = { instagramPageEnter() }, exitTransition = { instagramPageExit() }, popEnterTransition = { instagramPagePopEnter() }, popExitTransition = { instagramPagePopExit() }) {
                        EdgeSwipeBackContainer(onBack = { navController.popBackStack() }) {
                            DownloadsScreen(onBack = { navController.popBackStack() })
                        }
                    }
                    // commentId defaults to 0. Arguments are not read here; DetailScreen receives
                    // only callbacks.
                    composable("detail/{titleId}?commentId={commentId}", arguments = listOf(navArgument("titleId") { type = NavType.IntType }, navArgument("commentId") { type = NavType.IntType; defaultValue = 0 }), enterTransition = { instagramPageEnter() }, exitTransition = { instagramPageExit() }, popEnterTransition = { instagramPagePopEnter() }, popExitTransition = { instagramPagePopExit() }) {
                        EdgeSwipeBackContainer(onBack = { navController.popBackStack() }) {
                            DetailScreen(
                                onBack = { navController.popBackStack() },
                                onOpenTitle = { navController.navigate(Routes.detail(it)) },
                                onPlayTitle = { id, season, episode, variant -> navController.navigate(Routes.player(id, season, episode, variant)) },
                                onOpenTaxonomy = { termId, collectionName, contentType ->
                                    navController.navigate(Routes.archive(AppMoreTarget(type = "taxonomy", termId = termId, taxonomy = "category", title = collectionName, contentType = contentType)))
                                },
                                onNavigateTarget = ::navigateTarget,
                                onOpenPerson = { navController.navigate(Routes.person(it)) },
                                onOpenUser = { userId -> if (userId > 0) navController.navigate(Routes.user(userId)) { launchSingleTop = true } },
                                onOpenProfile = { navController.navigate("profile") { launchSingleTop = true } },
                                onOpenOfflineSubtitleSettings = { navController.navigate("playback-download-settings") { launchSingleTop = true } }
                            )
                        }
                    }
                    composable("person/{personId}", arguments = listOf(navArgument("personId") { type = NavType.IntType }), enterTransition = { instagramPageEnter() }, exitTransition = { instagramPageExit() }, popEnterTransition = { instagramPagePopEnter() }, popExitTransition = { instagramPagePopExit() }) {
                        EdgeSwipeBackContainer(onBack = { navController.popBackStack() }) {
                            PersonScreen(
                                onBack = { navController.popBackStack() },
                                onTitle = { id -> navController.navigate(Routes.detail(id)) }
                            )
                        }
                    }
                    composable("user/{userId}", arguments = listOf(navArgument("userId") { type = NavType.IntType }), enterTransition = { instagramPageEnter() }, exitTransition = { instagramPageExit() }, popEnterTransition = { instagramPagePopEnter() }, popExitTransition = { instagramPagePopExit() }) {
                        EdgeSwipeBackContainer(onBack = { navController.popBackStack() }) {
                            PublicUserProfileScreen(
                                onBack = { navController.popBackStack() },
                                onTitle = { navController.navigate(Routes.detail(it)) },
                                onComment = { navigateTarget(it.navigationTarget()) },
                                onList = { listId -> if (listId > 0) navController.navigate(Routes.userList(listId)) { launchSingleTop = true } },
                                onHonors = { honorUserId -> navController.navigate(Routes.honors(honorUserId)) { launchSingleTop = true } }
                            )
                        }
                    }
                    // Only listId is required; commentId defaults to 0 and openComments to false.
                    composable("user-list/{listId}?commentId={commentId}&openComments={openComments}", arguments = listOf(navArgument("listId") { type = NavType.IntType }, navArgument("commentId") { type = NavType.IntType; defaultValue = 0 }, navArgument("openComments") { type = NavType.BoolType; defaultValue = false }), enterTransition = { instagramPageEnter() }, exitTransition = { instagramPageExit() }, popEnterTransition = { instagramPagePopEnter() }, popExitTransition = { instagramPagePopExit() }) {
                        EdgeSwipeBackContainer(onBack = { navController.popBackStack() }) {
                            PublicUserListScreen(
                                onBack = { navController.popBackStack() },
                                onTitle = { navController.navigate(Routes.detail(it)) },
                                onUser = { userId -> if (userId > 0) navController.navigate(Routes.user(userId)) { launchSingleTop = true } },
                                onLogin = { navController.navigate("profile") { launchSingleTop = true } }
                            )
                        }
                    }
                    composable(
                        route = "honors/{userId}",
                        arguments = listOf(navArgument("userId") { type = NavType.IntType; defaultValue = 0 }),
                        enterTransition = { instagramPageEnter() },
                        exitTransition = { instagramPageExit() },
                        popEnterTransition = { instagramPagePopEnter() },
                        popExitTransition = { instagramPagePopExit() }
                    ) {
                        EdgeSwipeBackContainer(onBack = { navController.popBackStack() }) {
                            HonorsScreen(onBack = { navController.popBackStack() })
                        }
                    }
                    // The player has no edge-swipe container, and the bottom bar is hidden for
                    // this route by the check in showBottomBar. The variant defaults to "auto".
                    composable("player/{titleId}?season={season}&episode={episode}&variant={variant}", arguments = listOf(navArgument("titleId") { type = NavType.IntType }, navArgument("season") { type = NavType.StringType; defaultValue = "" }, navArgument("episode") { type = NavType.StringType; defaultValue = "" }, navArgument("variant") { type = NavType.StringType; defaultValue = "auto" }), enterTransition = { instagramPageEnter() }, exitTransition = { instagramPageExit() }, popEnterTransition = { instagramPagePopEnter() }, popExitTransition = { instagramPagePopExit() }) {
                        PlayerScreen(onBack = { navController.popBackStack() })
                    }
                }
            }
            // The bar is laid over the pages at the bottom, not placed in a separate slot.
            if (showBottomBar) {
                Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                    MitatoBottomBar(
                        selectedRoute = if (profileTabSelected) null else (if (currentRoute in rootRoutes) currentRoute else null) ?: activePrimaryRoute.takeIf { it in rootRoutes },
                        profileSelected = profileTabSelected,
                        profileAvatarUrl = resolvedAvatarUrl,
                        onTab = { tab -> navigateRoot(tab.route) },
                        onProfile = ::navigateProfile
                    )
                }
            }
        }
        // Drawn above the pages and the bar, and told whether the bar is showing.
        MitatoGlobalMessageHost(
            bottomBarVisible = showBottomBar,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
        if (!startupComplete) {
            // Setting startupFinished shows the bar and also releases the effects waiting on
            // startupComplete.
            MitatoStartupLoader(modifier = Modifier.fillMaxSize()) { startupFinished = true }
        }
    }
}

/**
 * Reads the active primary route from the state holder passed to the helpers below.
 */
private fun MutableState<String>.readActivePrimary(): String = value

/**
 * Writes the active primary route back into that state holder.
 */
private fun MutableState<String>.writeActivePrimary(value: String) {
    this.value = value
}

/**
 * Passes straight to navigatePrimary; any collapse happens there, only when the tab changes.
 */
private fun navigateRoot(
    primaryRoutes: Set<String>,
    currentRoute: String?,
    controller: NavHostController,
    activePrimary: MutableState<String>,
    route: String,
) = navigatePrimary(primaryRoutes, currentRoute, controller, activePrimary, route)

/**
 * Takes its state as parameters instead of reading composable locals.
 */
private fun navigatePrimary(
    primaryRoutes: Set<String>,
    currentRoute: String?,
    controller: NavHostController,
    activePrimary: MutableState<String>,
    route: String,
) {
    // A route outside primaryRoutes is ignored.
    if (route !in primaryRoutes) return
    // When the tab changes, a pushed page is first popped back to the tab being left, so it is not
    // saved into that tab's stack.
    if (route != activePrimary.readActivePrimary()) {
        navigatePrimaryRoot(controller, currentRoute, activePrimary.readActivePrimary(), primaryRoutes)
    }
    // currentRoute is still the route from before any pop. For example, on a detail page above
    // Movies with Movies as the target, no collapse happens and the same-tab branch pops back to
    // Movies.
    navigatePrimaryTab(controller, activePrimary.readActivePrimary(), route, currentRoute)
    activePrimary.writeActivePrimary(route)
}

/**
 * Switches from the tab [activePrimaryRoute] to the primary tab [route]. [currentRoute] is the page
 * being left; unless given, it is the controller's current destination.
 */
internal fun navigatePrimaryTab(
    controller: NavHostController,
    activePrimaryRoute: String,
    route: String,
    currentRoute: String? = controller.currentDestination?.route,
) {
    // Different tab: saved-state switch. Same tab: pop back to the tab's own page.
    if (route != activePrimaryRoute) {
        // The profile is pushed by a plain navigate above the page it was opened from. It and the
        // pages above that tab's own page are popped first, as a switch from a pushed page drops
        // them, or the saved stack of the tab (or of the start destination) would hold them and
        // bring them back in place of the tab.
        if (activePrimaryRoute == "profile") {
            // Pops until a root tab is on top, or until popBackStack returns false because nothing
            // is left to pop; the loop has no body.
            while (RootTab.entries.none { it.route == controller.currentDestination?.route } && controller.popBackStack()) {}
        }
        // Everything above the start destination is popped and saved under it, and the target
        // tab's saved stack is restored if it has one. For example, going from Home with a detail
        // page on top to Movies saves that detail page for Home.
        controller.navigate(route) {
            popUpTo(controller.graph.findStartDestination().id) {
                saveState = true
            }
            // Stops a second copy of the tab being pushed when it is already on top.
            launchSingleTop = true
            restoreState = true
        }
    } else if (currentRoute != route) {
        // Pops back to the tab's own entry without saving the pages above it. If the tab is not on
        // the stack, popBackStack returns false and nothing changes.
        controller.popBackStack(route, inclusive = false, saveState = false)
    }
}

/**
 * Brings back the saved stack of the primary tab [route] when it is reached from a pushed page;
 * with no saved stack, the single-top navigate leaves the tab as it is.
 */
internal fun restorePrimaryTabState(controller: NavHostController, route: String) {
    // There is no popUpTo here, so nothing below is popped and nothing is saved; only the target's
    // saved stack can come back.
    controller.navigate(route) {
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * When switching primary tabs we collapse any deep stack first.
 * This is a no-op if currently on a primary tab route.
 */
internal fun navigatePrimaryRoot(
    controller: NavHostController,
    currentRoute: String?,
    activePrimaryRoute: String,
    primaryRoutes: Set<String>,
): Boolean {
    // On a nested screen, pop back to the last active primary route.
    if (currentRoute != null && currentRoute !in primaryRoutes) {
        // Returns true only if the pop happened; if activePrimaryRoute is not on the stack, the
        // result is false and the stack is unchanged.
        return controller.popBackStack(activePrimaryRoute, inclusive = false, saveState = false)
    }
    // Already on a primary route, or with no destination yet, there is nothing to collapse.
    return false
}

/**
 * The same mapping as the local navigateTarget inside MitatoNavHost, but the active route is
 * passed in as a MutableState so it can be called outside the composable.
 */
internal fun navigateTarget(
    navController: NavHostController,
    context: Context,
    primaryRoutes: Set<String>,
    currentRoute: String?,
    activePrimary: MutableState<String>,
    target: AppMoreTarget,
) {
    // A target that maps to no route is dropped. Primary routes go through tab switching; any
    // other route is pushed single-top.
    val route = AppMoreTargets.route(context, target) ?: return
    if (route in primaryRoutes) {
        // Goes through the top-level navigateRoot and navigatePrimary, which write the new tab
        // into activePrimary.
        navigateRoot(primaryRoutes, currentRoute, navController, activePrimary, route)
    } else {
        navController.navigate(route) { launchSingleTop = true }
    }
}

/**
 * Maps an [AppMoreTarget] to the route that shows it.
 */
internal object AppMoreTargets {
    /**
     * Returns null for a target no page shows: unknown types, screen names other than the primary
     * tabs', ids of zero or below, "none", and "url", which is opened in the browser here instead.
     */
    fun route(context: Context, target: AppMoreTarget): String? =
        when (target.type) {
            "title" -> if (target.titleId > 0) Routes.detail(target.titleId, target.commentId) else null
            "person" -> if (target.termId > 0) Routes.person(target.termId) else null
            "user_list" -> if (target.listId > 0) Routes.userList(target.listId, target.commentId, target.openComments) else null

            "hex_list", "taxonomy" -> when (target.archiveKind) {
                "top250" -> Routes.top250(target)
                "collections" -> "collections"
                else -> Routes.archive(target)
            }

            "screen" -> when (target.screen.lowercase()) {
                "favorites", "saved", "bookmarks" -> Routes.profileSection("saved")
                "continue_watching", "continue", "progress" -> Routes.profileSection("continue")
                else -> target.screen.takeIf { screen -> screen == "profile" || RootTab.entries.any { it.route == screen } }
            }

            "favorites", "bookmarks", "saved" -> Routes.profileSection("saved")

            "continue_watching", "progress", "continue" -> Routes.profileSection("continue")

            "url" -> {
                // Opening the link is a side effect of mapping the target: every call with a
                // non-blank url opens it, while a blank url opens nothing.
                if (target.url.isNotBlank()) ExternalLinks.open(context, target.url)
                // Null means no navigation follows, because both navigateTarget variants return
                // early on it.
                null
            }
            else -> null
        }
}
