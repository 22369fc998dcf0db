/*
 * Runs the account tab as a stack of pages held in composition state, showing the top page through
 * an animated swap. The push, replace, back and home functions are the only code here that changes
 * the stack, and each sets the pushing flag before it does. The transition reads that flag to pick
 * the slide direction, so the flag must be set before the stack changes. Per-page callbacks are
 * small action objects that capture the stack, the flag, the collected state and the view model,
 * and forward to these functions or to view model calls.
 */
package com.mitato.android.feature.profile

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mitato.android.core.model.AccountCommentActivity
import com.mitato.android.feature.titleinfo.TitleInfoSheet
import com.mitato.android.ui.components.MitatoMessageCenter

/**
 * The account tab: a stack of [ProfilePage]s over one [ProfileViewModel]. Home shows the auth
 * landing while signed out and the profile hub while signed in; every other page is pushed on top
 * and left through [back]. [section] (route profile/{section}) opens straight on one page.
 */
@Composable
fun ProfileScreen(
    section: String = "",
    onOpenOfflineDownloads: () -> Unit,
    onOpenTitle: (Int) -> Unit,
    onOpenComment: (AccountCommentActivity) -> Unit,
    onOpenHonors: () -> Unit,
    onOpenNotifications: () -> Unit,
    onPlayTitle: (Int, String, String) -> Unit,
    viewModel: ProfileViewModel = viewModel(),
) {
    // The State object is passed down as it is rather than its value, so back and other actions
    // read the latest state when they run, not the state from when they were built.
    val state = viewModel.state.collectAsStateWithLifecycle()
    // The stack starts as [Home]. No shown operation removes the bottom entry: push only adds,
    // replace, back and home remove only while size > 1, and submit removes only a top CreateList.
    // So stack.last() always has an element.
    val stack = remember { mutableStateListOf(ProfilePage.Home) }
    // The value is true after push or replace and false after back or home. AnimatedContent reads
    // it when a transition starts to choose between the push and pop slides.
    val pushing = remember { mutableStateOf(false) }
    // This is the id the ListDetail page loads. It is 0 until a list is opened, and openList
    // writes it before pushing so the page composes with the new id.
    val selectedListId = remember { mutableStateOf(0) }
    // A null value means no title sheet is open. Pages set an id to show it, and dismissing the
    // sheet writes null back.
    val infoTitleId = remember { mutableStateOf<Int?>(null) }

    // A section link opens its page above home, so back still lands on the hub.
    LaunchedEffect(section) {
        // This reruns whenever the route section changes. An empty or unknown section maps to null
        // and leaves the stack alone. For example, "saved" turns [Home] into [Home, Favorites],
        // and the guard in push stops a repeat from stacking Favorites twice.
        sectionPage(section)?.let { push(it, stack, pushing) }
    }
    // One-shot results of the view model go to the app-wide message host.
    LaunchedEffect(state.value.message) {
        // Keyed on the message value, so a new message restarts the effect, and a null message
        // does nothing.
        state.value.message?.let {
            MitatoMessageCenter.show(it)
            viewModel.consumeMessage()
        }
    }
    // Reading the snapshot list during composition makes any push or pop recompose this screen
    // with the new top page.
    val page = stack.last()
    // The handler is enabled only when a page sits above Home, so at the root the system back
    // press is not consumed here. The handler passes the current top page to back, which then
    // removes exactly that page.
    BackHandler(enabled = stack.size > 1) { back(page, viewModel, stack, state, pushing) }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // The content lambda gets the page being shown, which during a transition can be the
        // outgoing one. Each page therefore builds its back action with its own value, and back
        // ignores clicks from a page that is no longer on top.
        AnimatedContent(
            targetState = page,
            transitionSpec = {
                // Pushed pages come in from the end, popped ones reveal the page below from the
                // start.
                if (pushing.value) {
                    // Offsets are in pixels of the content width. On a 1080px-wide page, the new
                    // page starts at -1080 and slides to 0, while the old one moves from 0 to 360.
                    slideInHorizontally { -it } togetherWith slideOutHorizontally { it / 3 }
                } else {
                    // On a pop, the revealed page starts at +360 on a 1080px width, and the
                    // leaving page slides from 0 to -1080, the reverse side of a push.
                    slideInHorizontally { it / 3 } togetherWith slideOutHorizontally { -it }
                }
            },
            label = "profile-page",
        ) { current ->
            ProfilePageContent(
                page = current,
                viewModel = viewModel,
                stack = stack,
                state = state,
                pushing = pushing,
                selectedListId = selectedListId,
                infoTitleId = infoTitleId,
                onOpenOfflineDownloads = onOpenOfflineDownloads,
                onOpenTitle = onOpenTitle,
                onOpenComment = onOpenComment,
                onOpenHonors = onOpenHonors,
                onOpenNotifications = onOpenNotifications,
                onPlayTitle = onPlayTitle,
            )
        }
        // The sheet sits in the Box after the animated content, so it draws above whichever page
        // is showing.
        TitleInfoSheet(titleId = infoTitleId.value, onDismiss = { infoTitleId.value = null })
    }
}

/** The page a profile/{section} route names, as the app's links and analytics spell them. */
private fun sectionPage(section: String): ProfilePage? = when (section) {
    "saved", "favorites" -> ProfilePage.Favorites
    "continue" -> ProfilePage.ContinueWatching
    "history" -> ProfilePage.History
    "comments" -> ProfilePage.Comments
    "lists" -> ProfilePage.Lists
    else -> null
}

/**
 * Draws one page of the stack and wires its callbacks. Stack changes go through push, replace,
 * back or home, or through action objects built on them, while data requests go to the shared view
 * model.
 */
@Composable
private fun ProfilePageContent(
    page: ProfilePage,
    viewModel: ProfileViewModel,
    stack: SnapshotStateList<ProfilePage>,
    state: State<ProfileUiState>,
    pushing: MutableState<Boolean>,
    selectedListId: MutableState<Int>,
    infoTitleId: MutableState<Int?>,
    onOpenOfflineDownloads: () -> Unit,
    onOpenTitle: (Int) -> Unit,
    onOpenComment: (AccountCommentActivity) -> Unit,
    onOpenHonors: () -> Unit,
    onOpenNotifications: () -> Unit,
    onPlayTitle: (Int, String, String) -> Unit,
) {
    // The remember is keyed on the holders created once in ProfileScreen, so the same lambda
    // survives recompositions of a page.
    val open: (ProfilePage) -> Unit = remember(stack, pushing) { { push(it, stack, pushing) } }
    // One shared instance serves both the hub and the public preview for opening a list.
    val openList = remember(selectedListId, viewModel, stack, pushing) {
        OpenListAction(selectedListId, viewModel, stack, pushing)
    }
    when (page) {
        // The session is read at composition. Once home() pops to the root after a logout, the
        // same Home entry recomposes as the auth landing.
        ProfilePage.Home -> if (state.value.session.loggedIn) {
            ProfessionalProfileHome(
                state = state.value,
                viewModel = viewModel,
                onOpen = open,
                onOpenTitle = onOpenTitle,
                onInfo = UserListDetailInfoTitleSetter(infoTitleId),
                onOpenComment = onOpenComment,
                onOpenHonors = onOpenHonors,
                onOpenNotifications = onOpenNotifications,
                onOpenList = openList,
                onCreateList = StartListCreationAction(viewModel, stack, pushing),
            )
        } else {
            AuthLanding(
                state = state.value,
                viewModel = viewModel,
                onLogin = { open(ProfilePage.Login) },
                onRegister = { open(ProfilePage.Register) },
                onForgot = { open(ProfilePage.ForgotPassword) },
            )
        }
        // Both logout paths return to the root through home, so pages left above Home are dropped
        // whatever the depth.
        ProfilePage.Settings -> ProfileSettingsPage(
            state = state.value,
            onBack = SettingsBackAction(page, viewModel, stack, state, pushing),
            onOpen = open,
            onOpenOfflineDownloads = onOpenOfflineDownloads,
            onLogout = { viewModel.logout(onDone = LogoutHomeAction(stack, pushing)) },
            onLogoutAll = { viewModel.logoutAll(onDone = LogoutAllHomeAction(stack, pushing)) },
        )
        // The links to Register and ForgotPassword use replace, so auth pages never pile up. For
        // example, [Home, Login] becomes [Home, Register], and one back then reaches [Home].
        ProfilePage.Login -> LoginPage(
            state = state.value,
            viewModel = viewModel,
            onBack = LoginBackAction(page, viewModel, stack, state, pushing),
            onDone = LoginDoneHomeAction(stack, pushing),
            onClearError = LoginClearAuthErrorAction(viewModel),
            onRegister = { replace(ProfilePage.Register, stack, pushing) },
            onForgot = { replace(ProfilePage.ForgotPassword, stack, pushing) },
        )
        ProfilePage.Register -> RegisterPage(
            state = state.value,
            viewModel = viewModel,
            onBack = RegisterBackAction(page, viewModel, stack, state, pushing),
            onDone = RegisterDoneHomeAction(stack, pushing),
            onClearError = RegisterClearAuthErrorAction(viewModel),
            onLogin = { replace(ProfilePage.Login, stack, pushing) },
            onForgot = { replace(ProfilePage.ForgotPassword, stack, pushing) },
        )
        ProfilePage.ForgotPassword -> ForgotPasswordPage(
            state = state.value,
            onBack = ForgotPasswordBackAction(page, viewModel, stack, state, pushing),
            onClearError = ForgotPasswordClearAuthErrorAction(viewModel),
            onRequest = RequestPasswordResetAction(viewModel),
            onVerify = VerifyPasswordResetAction(viewModel),
            onCommit = CommitPasswordResetAction(viewModel),
            onDone = PasswordResetDoneHomeAction(stack, pushing),
            onLogin = { replace(ProfilePage.Login, stack, pushing) },
        )
        ProfilePage.Favorites -> FavoritesPage(
            state = state.value,
            onBack = FavoritesBackAction(page, viewModel, stack, state, pushing),
            onLoad = LoadFavorites(viewModel),
            onLoadMore = LoadMoreFavorites(viewModel),
            onRetryMore = LoadMoreFavoritesAction(viewModel),
            onTitle = onOpenTitle,
            infoTitleId = infoTitleId,
        )
        // ::invoke on the later pages passes the action's invoke as a function reference instead
        // of the object itself. Either form makes the same call.
        ProfilePage.ContinueWatching -> ContinueWatchingPage(
            state = state.value,
            viewModel = viewModel,
            onBack = ContinueWatchingBackAction(page, viewModel, stack, state, pushing),
            onLoadMore = LoadMoreProgressAction(viewModel),
            onContinue = onPlayTitle,
        )
        ProfilePage.History -> HistoryPage(
            state = state.value,
            viewModel = viewModel,
            onBack = HistoryBackAction(page, viewModel, stack, state, pushing)::invoke,
            onLoadMore = LoadMoreHistory(viewModel)::invoke,
            onTitle = onOpenTitle,
        )
        ProfilePage.Comments -> CommentsActivityPage(
            state = state.value,
            onBack = CommentsBackAction(page, viewModel, stack, state, pushing)::invoke,
            onLoad = LoadComments(viewModel),
            onLoadMore = CommentsLoadMoreAction(viewModel)::invoke,
            onRetryMore = LoadMoreCommentsAction(viewModel),
            onComment = onOpenComment,
        )
        ProfilePage.Lists -> ListsPage(
            state = state.value,
            onBack = ListsBackAction(page, viewModel, stack, state, pushing)::invoke,
            onLoad = LoadLists(viewModel),
            onLoadMore = ListsLoadMoreAction(viewModel)::invoke,
            onRetryMore = LoadMoreLists(viewModel),
            onList = ListsOpenListAction(selectedListId, viewModel, stack, pushing)::invoke,
            onCreate = ListsCreateListAction(viewModel, stack, pushing)::invoke,
        )
        // Back here goes through back(), which on the item step only returns to the name step and
        // keeps the page on the stack.
        ProfilePage.CreateList -> CreateUserListPage(
            state = state.value,
            onBack = CreateListBackAction(page, viewModel, stack, state, pushing)::invoke,
            onTitle = UpdateDraftTitle(viewModel)::invoke,
            onVisibility = UpdateDraftVisibility(viewModel)::invoke,
            onNext = SelectDraftItems(viewModel)::invoke,
            onSearch = CreateListSearchAction(viewModel)::invoke,
            onToggle = ToggleDraftItem(viewModel)::invoke,
            onSubmit = {
                // The new list replaces the creation page, so back from it returns to the lists.
                // The draft is already reset when this runs, so the page is left directly rather
                // than through back, which may still see the second step in the collected state.
                viewModel.createList { created ->
                    if (stack.last() == ProfilePage.CreateList) stack.removeAt(stack.lastIndex)
                    // The top check skips the removal if the user already left the page before the
                    // callback ran. For example, [Home, Lists, CreateList] becomes [Home, Lists]
                    // before the created id is opened.
                    OpenCreatedListAction(selectedListId, viewModel, stack, pushing)(created.id)
                }
            },
        )
        // The list id comes from selectedListId, written before the push, so the page never reads
        // the id of a previously opened list.
        ProfilePage.ListDetail -> UserListDetailPage(
            state = state.value,
            viewModel = viewModel,
            listId = selectedListId.value,
            onBack = ListDetailBackAction(page, viewModel, stack, state, pushing)::invoke,
            onDeleted = ListDeletedBackAction(page, viewModel, stack, state, pushing)::invoke,
            onSearch = ListDetailSearchAction(viewModel)::invoke,
            onClearSearch = ClearListSearch(viewModel)::invoke,
            onTitle = onOpenTitle,
            infoTitleId = infoTitleId,
        )
        // The home call returns to the root, where a logged-out session shows the auth landing.
        ProfilePage.Devices -> DevicesPage(
            state = state.value,
            viewModel = viewModel,
            onBack = DevicesBackAction(page, viewModel, stack, state, pushing),
            onRevoke = DevicesRevokeAction(viewModel),
            onLoggedOut = { home(stack, pushing) },
        )
        ProfilePage.QuickConnect -> QuickConnectPage(
            state = state.value,
            viewModel = viewModel,
            onBack = QuickConnectBackAction(page, viewModel, stack, state, pushing),
            onApprove = QuickConnectApproveAction(viewModel),
        )
        ProfilePage.Social -> SocialPage(
            state = state.value,
            onBack = SocialBackAction(page, viewModel, stack, state, pushing),
        )
        // Refresh and retry both force a reload of the app distribution data.
        ProfilePage.Apps -> AppsUpdatePage(
            state = state.value,
            onBack = AppsBackAction(page, viewModel, stack, state, pushing),
            onRefresh = { viewModel.loadAppDistribution(force = true) },
            onRetry = { viewModel.loadAppDistribution(force = true) },
        )
        ProfilePage.Honors -> HonorsScreen(onBack = HonorsBackAction(page, viewModel, stack, state, pushing))
        // Avatar is pushed above EditProfile, so back from Avatar lands on EditProfile again.
        ProfilePage.EditProfile -> EditProfilePage(
            state = state.value,
            viewModel = viewModel,
            onBack = EditProfileBackAction(page, viewModel, stack, state, pushing),
            onAvatar = { open(ProfilePage.Avatar) },
        )
        ProfilePage.Avatar -> AvatarPage(
            state = state.value,
            viewModel = viewModel,
            onBack = AvatarBackAction(page, viewModel, stack, state, pushing),
        )
        ProfilePage.Privacy -> PrivacyPage(
            state = state.value,
            viewModel = viewModel,
            onBack = PrivacyBackAction(page, viewModel, stack, state, pushing),
        )
        ProfilePage.DataControl -> DataControlPage(
            state = state.value,
            onBack = DataControlBackAction(page, viewModel, stack, state, pushing),
            onClearHistory = ClearHistory(viewModel),
            onClearProgress = ClearProgress(viewModel),
        )
        ProfilePage.PlaybackDownloadSettings -> PlaybackDownloadSettingsPage(
            onBack = PlaybackDownloadSettingsBackAction(page, viewModel, stack, state, pushing),
        )
        ProfilePage.ChangePassword -> ChangePasswordPage(
            state = state.value,
            viewModel = viewModel,
            onBack = ChangePasswordBackAction(page, viewModel, stack, state, pushing),
            // A changed password signs the app out when the server asks to sign in again: home is
            // then the auth landing.
            onDone = { home(stack, pushing) },
        )
        // This inline lambda calls back exactly as the action objects on the other pages do.
        ProfilePage.PublicPreview -> PublicProfilePreviewPage(
            state = state.value,
            viewModel = viewModel,
            onBack = { back(page, viewModel, stack, state, pushing) },
            onTitle = onOpenTitle,
            onList = openList,
            onComment = onOpenComment,
        )
    }
}

/** Puts [page] on top of the stack unless it is already there. */
internal fun push(
    page: ProfilePage,
    stack: SnapshotStateList<ProfilePage>,
    pushing: MutableState<Boolean>,
) {
    // The guard makes a repeated tap harmless. With [Home, Lists] on the stack, push(Lists)
    // changes nothing, while push(ListDetail) gives [Home, Lists, ListDetail].
    if (stack.last() == page) return
    // The flag is set before the add, so the transition that the add triggers already sees the
    // push direction.
    pushing.value = true
    stack.add(page)
}

/** Swaps the top page for [page], as the auth pages do when they link to each other. */
private fun replace(
    page: ProfilePage,
    stack: SnapshotStateList<ProfilePage>,
    pushing: MutableState<Boolean>,
) {
    pushing.value = true
    // With only Home on the stack, nothing is removed and the page is added on top of it.
    if (stack.size > 1) stack.removeAt(stack.lastIndex)
    // This keeps a replace from stacking a page on a copy of itself, for example after a removal
    // leaves the same page on top.
    if (stack.last() != page) stack.add(page)
}

/**
 * Leaves [page]. The second step of list creation steps back to the first instead, and leaving
 * the list pages drops their title search.
 */
internal fun back(
    page: ProfilePage,
    viewModel: ProfileViewModel,
    stack: SnapshotStateList<ProfilePage>,
    state: State<ProfileUiState>,
    pushing: MutableState<Boolean>,
) {
    // On the item step of the draft, back returns to the name step and leaves the stack and the
    // search untouched.
    if (page == ProfilePage.CreateList && state.value.listDraft.selectingItems) {
        viewModel.editDraftName()
        return
    }
    // Only the two list pages drop the title search. Other pages keep whatever search the view
    // model holds.
    if (page == ProfilePage.CreateList || page == ProfilePage.ListDetail) viewModel.clearListSearch()
    // The flag is cleared even when no page is removed below, so the next transition uses the pop
    // direction.
    pushing.value = false
    // Only the page on top leaves, so a late second click on a page already gone does nothing.
    if (stack.size > 1 && stack.last() == page) stack.removeAt(stack.lastIndex)
}

/** Back to the hub (or the auth landing, once signed out) from any depth. */
internal fun home(stack: SnapshotStateList<ProfilePage>, pushing: MutableState<Boolean>) {
    pushing.value = false
    // The loop pops one page at a time until only Home remains. For example, [Home, Settings,
    // Devices] takes two removals.
    while (stack.size > 1) stack.removeAt(stack.lastIndex)
}

/** Opens one of the account's lists; its page loads it afresh. */
internal fun openList(
    selectedListId: MutableState<Int>,
    viewModel: ProfileViewModel,
    stack: SnapshotStateList<ProfilePage>,
    pushing: MutableState<Boolean>,
    listId: Int,
) {
    selectedListId.value = listId
    // The forced load is requested before the push, so the detail page opens with a fresh request
    // already started for this id.
    viewModel.loadList(listId, force = true)
    // If ListDetail is already on top, the push does nothing, but the id and the load above still
    // switch to the new list.
    push(ProfilePage.ListDetail, stack, pushing)
}

/** Starts a fresh list draft on the creation page. */
internal fun startListCreation(
    viewModel: ProfileViewModel,
    stack: SnapshotStateList<ProfilePage>,
    pushing: MutableState<Boolean>,
) {
    // The draft is reset before the page is pushed, so the creation page never composes with a
    // leftover draft.
    viewModel.beginCreateList()
    push(ProfilePage.CreateList, stack, pushing)
}

/** Opens the title info sheet for [id]. */
internal fun setUserListDetailInfoTitleId(infoTitleId: MutableState<Int?>, id: Int) {
    // The sheet drawn by ProfileScreen reads this value. Its dismiss callback sets it back to
    // null.
    infoTitleId.value = id
}
