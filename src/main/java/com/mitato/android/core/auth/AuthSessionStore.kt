/*
 * Keeps the login session in a preferences DataStore, with tokens passed through
 * MitatoTokenCipher, and mirrors it in memory as current and as the session StateFlow. Every write
 * takes the mutation lock and edits the DataStore first; only then does it update current and the
 * flow, so snapshot never returns a state whose edit threw. A new login or a clear raises
 * generation, which stops outstanding ApiSessionGuards from matching and drops pending favorite
 * intents; token refresh and user updates keep the generation. Blocking variants serve callers
 * outside coroutines.
 */
package com.mitato.android.core.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.mitato.android.core.model.AccountUser
import com.mitato.android.core.model.AuthTokens
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal val Context.mitatoAuthSessionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mitato_auth_session",
)

class AuthSessionStore(private val context: Context) : SessionCredentials, FavoriteSession {
  private val mutation = Mutex()
  private val cipher = MitatoTokenCipher(context)
  private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
  // Loaded synchronously at construction, which blocks the constructing thread on disk I/O. The
  // stored form has no generation, so every process starts at generation 0.
  @Volatile private var current: AuthSession =
    runBlocking(Dispatchers.IO) { context.mitatoAuthSessionDataStore.data.first().toSession() }

  private val _session = MutableStateFlow(current)
  val session: StateFlow<AuthSession> = _session.asStateFlow()

  override fun snapshot(): AuthSession = current
  fun accessToken(): String = current.accessToken
  fun refreshToken(): String = current.refreshToken

  // Starts a new generation for a fresh login. Each expiry is now plus seconds times 1000, so an
  // expiresIn of 3600 gives now + 3,600,000 ms, and a negative value collapses to now.
  suspend fun save(user: AccountUser, tokens: AuthTokens) = withContext(Dispatchers.IO) {
    mutation.withLock {
      val now = System.currentTimeMillis()
      persist(AuthSession(current.generation + 1L, tokens.accessToken, tokens.refreshToken,
        now + tokens.expiresIn.coerceAtLeast(0) * 1_000L,
        now + tokens.refreshExpiresIn.coerceAtLeast(0) * 1_000L, user))
    }
  }

  // Works as a compare-and-set for rotated tokens. The write happens only if the same logged-in
  // generation still holds expectedRefresh; otherwise it returns false, as when another refresh
  // already rotated the token or the user logged out. The generation is kept, so guards and
  // favorite intents survive.
  override fun saveTokensBlocking(tokens: AuthTokens, expectedRefresh: String, generation: Long): Boolean =
    runBlocking(Dispatchers.IO) {
      mutation.withLock {
        if (!current.loggedIn || current.generation != generation || current.refreshToken != expectedRefresh) return@withLock false
        val now = System.currentTimeMillis()
        persist(current.copy(accessToken = tokens.accessToken, refreshToken = tokens.refreshToken,
          accessExpiresAt = now + tokens.expiresIn.coerceAtLeast(0) * 1_000L,
          refreshExpiresAt = now + tokens.refreshExpiresIn.coerceAtLeast(0) * 1_000L))
        true
      }
    }

  // Does nothing when logged out, when the user id differs, or when a supplied guard no longer
  // matches; a null guard skips that last check.
  suspend fun updateUser(user: AccountUser, expected: ApiSessionGuard? = null) = withContext(Dispatchers.IO) {
    mutation.withLock {
      if (!current.loggedIn || current.user?.id != user.id || expected?.matches(current) == false) return@withLock
      persist(current.copy(user = user))
    }
  }

  // Returns an id for each post and favorite state and stores it, so repeated calls for the same
  // key get the same id until it is acknowledged. Throws IllegalStateException via error when the
  // guard no longer matches.
  override suspend fun favoriteMutationId(expected: ApiSessionGuard, postId: Int, favorite: Boolean): String =
    withContext(Dispatchers.IO) {
      mutation.withLock {
        if (!expected.matches(current)) error("نشست حساب تغییر کرده است")
        val key = "$postId:$favorite"
        var id = ""
        context.mitatoAuthSessionDataStore.edit { prefs ->
          val intents = runCatching {
            json.decodeFromString<Map<String, String>>(prefs[Keys.favoriteIntents].orEmpty())
          }.getOrDefault(emptyMap()).toMutableMap()
          // Reuse a pending id for the same post and state; at 128 entries the oldest one is dropped.
          id = intents[key] ?: UUID.randomUUID().toString()
          if (intents.size >= 128 && !intents.containsKey(key)) intents.remove(intents.keys.first())
          intents[key] = id
          prefs[Keys.favoriteIntents] = json.encodeToString(intents)
        }
        id
      }
    }

  // Removes the entry only if it still holds this token, so an id issued later for the same key
  // stays in place; a guard that no longer matches makes this a no-op.
  override suspend fun favoriteAcknowledged(expected: ApiSessionGuard, postId: Int, favorite: Boolean, token: String) {
    withContext(Dispatchers.IO) {
      mutation.withLock {
        if (!expected.matches(current)) return@withLock
        context.mitatoAuthSessionDataStore.edit { prefs ->
          val intents = runCatching {
            json.decodeFromString<Map<String, String>>(prefs[Keys.favoriteIntents].orEmpty())
          }.getOrDefault(emptyMap()).toMutableMap()
          val key = "$postId:$favorite"
          if (intents[key] == token) intents.remove(key)
          prefs[Keys.favoriteIntents] = json.encodeToString(intents)
        }
      }
    }
  }

  suspend fun clear() = withContext(Dispatchers.IO) {
    mutation.withLock { clearLocked() }
  }

  // Clears only if the generation and refresh token are unchanged, so a caller holding an older
  // session cannot wipe one that was replaced or refreshed in the meantime.
  override fun clearIfCurrentBlocking(expectedRefresh: String, generation: Long) {
    runBlocking(Dispatchers.IO) {
      mutation.withLock {
        if (current.generation == generation && current.refreshToken == expectedRefresh) clearLocked()
      }
    }
  }

  // Wipes every stored key, favorite intents included, and leaves an empty session one generation
  // higher; callers must already hold the mutation lock.
  private suspend fun clearLocked() {
    context.mitatoAuthSessionDataStore.edit { it.clear() }
    current = AuthSession(current.generation + 1L)
    _session.value = current
  }

  // Writes to disk before updating memory. The generation check inside the edit compares against
  // current, so current must still be the old session at that point.
  private suspend fun persist(session: AuthSession) {
    context.mitatoAuthSessionDataStore.edit { prefs ->
      // Pending favorite intents belong to the previous session generation.
      if (session.generation != current.generation) prefs.remove(Keys.favoriteIntents)
      prefs.write(session)
    }
    current = session
    _session.value = session
  }

  private fun Preferences.toSession(): AuthSession {
    val access = cipher.decryptOrEmpty(get(Keys.accessEncrypted).orEmpty())
    val refresh = cipher.decryptOrEmpty(get(Keys.refreshEncrypted).orEmpty())
    // If either token is blank after decryptOrEmpty, the whole session is treated as logged out.
    if (access.isBlank() || refresh.isBlank()) return AuthSession()
    val userJson = get(Keys.userJson).orEmpty().ifBlank { null }
    val decodedUser = userJson?.let { raw -> runCatching { json.decodeFromString<AccountUser>(raw) }.getOrNull() }
    // Prefers the JSON-encoded user when it decodes with a positive id, and otherwise rebuilds one
    // from the separate fields; if neither works, user is null and loggedIn is false.
    val user = decodedUser?.takeIf { it.id > 0 } ?: get(Keys.userId)?.takeIf { it > 0 }?.let {
      AccountUser(id = it, username = get(Keys.username).orEmpty(), email = get(Keys.email).orEmpty(),
        name = get(Keys.name).orEmpty(), firstName = get(Keys.firstName).orEmpty(),
        lastName = get(Keys.lastName).orEmpty(), avatar = get(Keys.avatar).orEmpty(),
        registeredAt = get(Keys.registeredAt).orEmpty())
    }
    return AuthSession(accessToken = access, refreshToken = refresh,
      accessExpiresAt = get(Keys.accessExpiresAt) ?: 0L,
      refreshExpiresAt = get(Keys.refreshExpiresAt) ?: 0L, user = user)
  }

  // Blank tokens remove their keys rather than storing an encrypted empty string. The user is
  // written both as separate fields and as JSON, matching the two read paths in toSession.
  private fun MutablePreferences.write(session: AuthSession) {
    val user = session.user
    if (session.accessToken.isBlank()) remove(Keys.accessEncrypted)
    else this[Keys.accessEncrypted] = cipher.encrypt(session.accessToken)
    if (session.refreshToken.isBlank()) remove(Keys.refreshEncrypted)
    else this[Keys.refreshEncrypted] = cipher.encrypt(session.refreshToken)
    this[Keys.accessExpiresAt] = session.accessExpiresAt
    this[Keys.refreshExpiresAt] = session.refreshExpiresAt
    if (user == null) {
      remove(Keys.userId); remove(Keys.username); remove(Keys.email); remove(Keys.name)
      remove(Keys.firstName); remove(Keys.lastName); remove(Keys.avatar); remove(Keys.registeredAt)
      remove(Keys.userJson)
    } else {
      this[Keys.userId] = user.id; this[Keys.username] = user.username; this[Keys.email] = user.email
      this[Keys.name] = user.name; this[Keys.firstName] = user.firstName; this[Keys.lastName] = user.lastName
      this[Keys.avatar] = user.avatar; this[Keys.registeredAt] = user.registeredAt
      this[Keys.userJson] = json.encodeToString(user)
    }
  }

  private object Keys {
    val accessEncrypted = stringPreferencesKey("access_token_enc_v1")
    val refreshEncrypted = stringPreferencesKey("refresh_token_enc_v1")
    val accessExpiresAt = longPreferencesKey("access_expires_at")
    val refreshExpiresAt = longPreferencesKey("refresh_expires_at")
    val userId = intPreferencesKey("user_id")
    val username = stringPreferencesKey("username")
    val email = stringPreferencesKey("email")
    val name = stringPreferencesKey("name")
    val firstName = stringPreferencesKey("first_name")
    val lastName = stringPreferencesKey("last_name")
    val avatar = stringPreferencesKey("avatar")
    val registeredAt = stringPreferencesKey("registered_at")
    val favoriteIntents = stringPreferencesKey("favorite_intents_v1")
    val userJson = stringPreferencesKey("user_json_v2")
  }
}
