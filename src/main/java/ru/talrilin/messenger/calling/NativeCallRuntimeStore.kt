/*
 * Persists what native call code needs between launches: the session tokens and user id, the
 * session JSON, the device identity, the API origin and the active call id. Secrets live in
 * encrypted preferences. Reads fall back to plain legacy preferences and then to the AsyncStorage
 * SQLite table, and anything found there is copied into the encrypted store. clearLegacySecretKeys
 * then deletes the old copies. The token pair is kept twice, as separate keys and inside the
 * session JSON, so token updates rewrite both. Session and token writers lock on the object;
 * device identity and active call id writes do not.
 */
package ru.talrilin.messenger.calling

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlin.io.use
import org.json.JSONException
import org.json.JSONObject
import ru.talrilin.messenger.relay.RelayVault

object NativeCallRuntimeStore {
    /**
     * Unencrypted preferences that held secrets before the secure store existed; they are still
     * where the API base URL is read and written.
     */
    private const val legacyPrefsName = "talrilin.calling.native"
    private const val securePrefsName = "talrilin.calling.native.secure"
    private const val keyAccessToken = "access_token"
    private const val keyRefreshToken = "refresh_token"
    private const val keySessionJson = "session_json"
    private const val keyUserId = "user_id"
    private const val keyDeviceId = "device_id"
    private const val keyPlatform = "platform"
    private const val keyApiBaseUrl = "api_base_url"
    private const val keyActiveCallId = "active_call_id"
    /**
     * SQLite database read only as a last-resort source for the session and device id; each access
     * goes through openOrCreateDatabase, so a read may create an empty database file.
     */
    private const val asyncStorageDbName = "RKStorage"
    private const val asyncStorageTable = "catalystLocalStorage"
    private const val asyncStorageKeyColumn = "key"
    private const val asyncStorageValueColumn = "value"
    /**
     * Row keys in that table; the session value is JSON with top-level accessToken and
     * refreshToken and a nested user.id.
     */
    private const val legacySessionKey = "talrilin.mobile.session"
    private const val legacyDeviceIdKey = "talrilin.mobile.device-id"
    /**
     * Created once by securePrefs and reused by every later call.
     */
    @Volatile
    private var securePrefsCache: SharedPreferences? = null
    /**
     * One shared instance used by commitTokensIfCurrent and ensureRelayTokensDurable.
     */
    private val relayTokenDurability = NativeSessionDurability()

    @Synchronized
    private fun securePrefs(context: Context): SharedPreferences {
        securePrefsCache?.let { return it }
        // The cached instance is built from the application context, so it does not keep a
        // reference to whatever shorter-lived context the first caller passed.
        val app = context.applicationContext
        val masterKey = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            app,
            securePrefsName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).also { securePrefsCache = it }
    }

    private fun legacyPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(legacyPrefsName, Context.MODE_PRIVATE)

    /**
     * Called at the end of every session and token write path, so any legacy secret that reads
     * migrated is removed once the secure store has been written. Only the legacy secret keys and
     * the AsyncStorage session row are removed. The legacy device id row and the API base URL
     * stay.
     */
    private fun clearLegacySecretKeys(context: Context) {
        legacyPrefs(context).edit()
            .remove(keyAccessToken)
            .remove(keyRefreshToken)
            .remove(keySessionJson)
            .remove(keyUserId)
            .apply()
        removeAsyncStorageValue(context, legacySessionKey)
    }

    @Synchronized
    fun syncSession(context: Context, session: NativeStoredSession?) {
        // A sign-out invalidates the relay vault before anything else, even when nothing is stored
        // locally; runCatching keeps a failure there from blocking the clear.
        if (session == null) runCatching { RelayVault.invalidate(context) }
        val prefs = securePrefs(context)
        val currentAccessToken = prefs.getString(keyAccessToken, null)?.trim().orEmpty()
        val currentRefreshToken = prefs.getString(keyRefreshToken, null)?.trim().orEmpty()
        val currentUserId = prefs.getString(keyUserId, null)?.trim().orEmpty()
        if (session == null) {
            // Nothing to remove, but legacy copies may still exist, so they are cleared before
            // returning.
            if (currentAccessToken.isEmpty() && currentRefreshToken.isEmpty() && currentUserId.isEmpty() &&
                prefs.getString(keySessionJson, null).isNullOrEmpty()
            ) {
                clearLegacySecretKeys(context)
                return
            }
        } else if (
            currentAccessToken == session.accessToken.trim() &&
            currentRefreshToken == session.refreshToken.trim() &&
            currentUserId == session.userId.trim()
        ) {
            clearLegacySecretKeys(context)
            return
        }
        prefs.edit().apply {
            // Sign-out also removes the session JSON, but a non-null session writes only the three
            // fields and leaves the JSON key to syncSessionJson.
            if (session == null) {
                remove(keyAccessToken)
                remove(keyRefreshToken)
                remove(keySessionJson)
                remove(keyUserId)
            } else {
                putString(keyAccessToken, session.accessToken.trim())
                putString(keyRefreshToken, session.refreshToken.trim())
                putString(keyUserId, session.userId.trim())
            }
        }.apply()
        clearLegacySecretKeys(context)
    }

    fun syncSessionJson(context: Context, sessionJson: String?) {
        val normalized = sessionJson?.trim().orEmpty()
        // Clearing invitations happens outside the lock, before the JSON itself is removed.
        if (normalized.isEmpty()) IncomingInvitationStore.clear(context)
        synchronized(this) {
            val prefs = securePrefs(context)
            if (normalized.isNotEmpty()) {
                val current = prefs.getString(keySessionJson, null)?.trim().orEmpty()
                // An identical trimmed value skips the write but still clears legacy keys, so a
                // migration through readSessionJson always ends with the old copies deleted.
                if (current == normalized) {
                    clearLegacySecretKeys(context)
                    return
                }
                prefs.edit().putString(keySessionJson, normalized).apply()
                clearLegacySecretKeys(context)
                return
            }
            val current = prefs.getString(keySessionJson, null)
            if (current.isNullOrEmpty()) {
                clearLegacySecretKeys(context)
                return
            }
            prefs.edit().remove(keySessionJson).apply()
            clearLegacySecretKeys(context)
        }
    }

    /**
     * Not locked itself; a value found in a legacy source is written to the secure store through
     * syncSessionJson, which takes the lock. Returns null only when all three sources are empty.
     */
    fun readSessionJson(context: Context): String? {
        val secureValue = securePrefs(context).getString(keySessionJson, null)?.trim().orEmpty()
        if (secureValue.isNotEmpty()) {
            return secureValue
        }
        val legacyValue = legacyPrefs(context).getString(keySessionJson, null)?.trim().orEmpty()
        if (legacyValue.isNotEmpty()) {
            syncSessionJson(context, legacyValue)
            return legacyValue
        }
        return readAsyncStorageValue(context, legacySessionKey)?.trim().orEmpty()
            .takeIf { it.isNotEmpty() }
            ?.also { syncSessionJson(context, it) }
    }

    fun readSession(context: Context): NativeStoredSession? {
        // The JSON may be absent or invalid; JSONObject then throws, runCatching yields null, and
        // the origin check is skipped.
        val serverContext = runCatching {
            JSONObject(readSessionJson(context).orEmpty()).optJSONObject("serverContext")
        }.getOrNull()
        // A session saved for another server is hidden. A serverContext without an origin gives an
        // empty string, which never equals getApiBaseUrl because that method never returns empty.
        // So such a session also reads as null.
        if (serverContext != null && serverContext.optString("origin") != getApiBaseUrl(context)) return null
        val prefs = securePrefs(context)
        val accessToken = prefs.getString(keyAccessToken, null)?.trim().orEmpty()
        val refreshToken = prefs.getString(keyRefreshToken, null)?.trim().orEmpty()
        val userId = prefs.getString(keyUserId, null)?.trim().orEmpty()
        // Any missing field sends the read to recovery. The sources are tried in order: secure
        // JSON, legacy prefs, AsyncStorage. The first complete one is written back through
        // syncSession so the next read takes the fast path.
        if (accessToken.isEmpty() || refreshToken.isEmpty() || userId.isEmpty()) {
            val recovered = readSessionFromSecureJson(context)
                ?: readSessionFromLegacyPrefs(context)
                ?: readSessionFromAsyncStorage(context)
                ?: return null
            syncSession(context, recovered)
            return recovered
        }
        return NativeStoredSession(accessToken, refreshToken, userId)
    }

    @Synchronized
    fun updateTokensIfCurrent(
        context: Context,
        expected: NativeStoredSession,
        origin: String,
        accessToken: String,
        refreshToken: String,
    ): Boolean {
        // Compare-and-set under the object lock: tokens change only if the origin and the stored
        // session still match what the caller saw, so a refresh started for an older session or
        // server is dropped.
        if (getApiBaseUrl(context) != origin || readSession(context) != expected) return false
        updateTokens(context, accessToken, refreshToken)
        return true
    }

    @Synchronized
    @Throws(JSONException::class)
    fun commitTokensIfCurrent(
        context: Context,
        expected: NativeStoredSession,
        origin: String,
        accessToken: String,
        refreshToken: String,
    ): Boolean {
        if (getApiBaseUrl(context) != origin || readSession(context) != expected) return false
        // A missing session JSON returns false. Malformed JSON throws JSONException from the next
        // line, as declared.
        val raw = readSessionJson(context) ?: return false
        val node = JSONObject(raw)
        // Tokens are stored here as given, without the trimming updateTokens applies.
        node.put("accessToken", accessToken).put("refreshToken", refreshToken)
        return relayTokenDurability.commit {
            // Uses commit rather than apply, so the Boolean passed to relayTokenDurability
            // reflects whether the three keys were written.
            securePrefs(context).edit()
            .putString(keyAccessToken, accessToken)
            .putString(keyRefreshToken, refreshToken)
            .putString(keySessionJson, node.toString())
            .commit()
        }
    }

    // Rewrites the current secrets with a synchronous commit so they are on disk.
    @Synchronized
    fun ensureRelayTokensDurable(context: Context): Boolean = relayTokenDurability.ready {
        // Writes back the same three keys commitTokensIfCurrent writes, with their current values.
        val prefs = securePrefs(context)
        prefs.edit()
            .putString(keyAccessToken, prefs.getString(keyAccessToken, null))
            .putString(keyRefreshToken, prefs.getString(keyRefreshToken, null))
            .putString(keySessionJson, prefs.getString(keySessionJson, null))
            .commit()
    }

    @Synchronized
    fun updateTokens(context: Context, accessToken: String, refreshToken: String) {
        val prefs = securePrefs(context)
        val normalizedAccessToken = accessToken.trim()
        val normalizedRefreshToken = refreshToken.trim()
        prefs.edit()
            .putString(keyAccessToken, normalizedAccessToken)
            .putString(keyRefreshToken, normalizedRefreshToken)
            .apply()
        // Keeps the tokens inside the session JSON in step with the separate keys. The JSON write
        // goes through syncSessionJson; re-entering the object lock from here works because Kotlin
        // synchronization is reentrant.
        updateStoredSessionJsonTokens(context, normalizedAccessToken, normalizedRefreshToken)
        clearLegacySecretKeys(context)
    }

    /**
     * Not locked. An empty platform counts as "android" on both sides. A stored "" against an
     * incoming "android" is therefore equal and nothing is written.
     */
    fun syncDeviceIdentity(context: Context, identity: NativeDeviceIdentity?) {
        val prefs = securePrefs(context)
        val currentDeviceId = prefs.getString(keyDeviceId, null)?.trim().orEmpty()
        val currentPlatform = prefs.getString(keyPlatform, null)?.trim().orEmpty()
        if (identity == null) {
            if (currentDeviceId.isEmpty() && currentPlatform.isEmpty()) {
                return
            }
        } else if (
            currentDeviceId == identity.deviceId.trim() &&
            (currentPlatform.ifEmpty { "android" }) == identity.platform.trim().ifEmpty { "android" }
        ) {
            return
        }
        prefs.edit().apply {
            if (identity == null) {
                remove(keyDeviceId)
                remove(keyPlatform)
            } else {
                putString(keyDeviceId, identity.deviceId.trim())
                // The trimmed platform is stored even when empty; readDeviceIdentity supplies
                // "android" when reading.
                putString(keyPlatform, identity.platform.trim())
            }
        }.apply()
    }

    fun readDeviceIdentity(context: Context): NativeDeviceIdentity? {
        val prefs = securePrefs(context)
        val deviceId = prefs.getString(keyDeviceId, null)?.trim().orEmpty()
        val platform = prefs.getString(keyPlatform, null)?.trim().orEmpty()
        if (deviceId.isEmpty()) {
            // With no stored device id, the legacy AsyncStorage id is used and copied into the
            // secure store. A stored platform without a device id is ignored.
            return readDeviceIdentityFromAsyncStorage(context)
                ?.also { syncDeviceIdentity(context, it) }
        }

        return NativeDeviceIdentity(
            deviceId = deviceId,
            platform = platform.ifEmpty { "android" },
        )
    }

    @Synchronized
    fun syncApiBaseUrl(context: Context, apiBaseUrl: String?) {
        val normalized = apiBaseUrl?.trim().orEmpty()
        // A blank value is ignored, so the stored URL cannot be cleared through this method.
        if (normalized.isEmpty()) {
            return
        }
        context.getSharedPreferences(legacyPrefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(keyApiBaseUrl, normalized.removeSuffix("/"))
            .apply()
    }

    fun getApiBaseUrl(context: Context): String {
        val normalized = context.getSharedPreferences(legacyPrefsName, Context.MODE_PRIVATE)
            .getString(keyApiBaseUrl, null)
            ?.trim()
            .orEmpty()
        if (normalized.isNotEmpty()) {
            return normalized.removeSuffix("/")
        }

        // Fallback origin used when none has been synced.
        return "https://api.sample-host.example"
    }

    fun persistActiveCallId(context: Context, callId: String?) {
        securePrefs(context).edit()
            .apply {
                val normalized = callId?.trim().orEmpty()
                // A null or blank id removes the entry, so readActiveCallId then returns null.
                if (normalized.isEmpty()) {
                    remove(keyActiveCallId)
                } else {
                    putString(keyActiveCallId, normalized)
                }
            }
            .apply()
    }

    /**
     * Trims and maps an empty value to null, so callers only see a non-blank id or null.
     */
    fun readActiveCallId(context: Context): String? =
        securePrefs(context).getString(keyActiveCallId, null)?.trim().orEmpty().takeIf { it.isNotEmpty() }

    private fun readSessionFromSecureJson(context: Context): NativeStoredSession? {
        // Goes through readSessionJson, so this may itself migrate a legacy JSON value into the
        // secure store.
        val raw = readSessionJson(context)?.trim().orEmpty()
        return parseStoredSession(raw)
    }

    /**
     * Only a complete triple counts; a partial legacy entry is treated as absent.
     */
    private fun readSessionFromLegacyPrefs(context: Context): NativeStoredSession? {
        val prefs = legacyPrefs(context)
        val accessToken = prefs.getString(keyAccessToken, null)?.trim().orEmpty()
        val refreshToken = prefs.getString(keyRefreshToken, null)?.trim().orEmpty()
        val userId = prefs.getString(keyUserId, null)?.trim().orEmpty()
        if (accessToken.isEmpty() || refreshToken.isEmpty() || userId.isEmpty()) {
            return null
        }
        return NativeStoredSession(accessToken, refreshToken, userId)
    }

    /**
     * Any JSON parse failure becomes null through runCatching. For example,
     * {"accessToken":"a","refreshToken":"r","user":{"id":"7"}} gives a session for user "7".
     * Missing or blank fields, or a missing user object, give null.
     */
    private fun parseStoredSession(raw: String): NativeStoredSession? {
        if (raw.isEmpty()) {
            return null
        }

        return runCatching {
            val json = JSONObject(raw)
            val accessToken = json.optString("accessToken").trim()
            val refreshToken = json.optString("refreshToken").trim()
            val userId = json.optJSONObject("user")?.optString("id").orEmpty().trim()
            if (accessToken.isEmpty() || refreshToken.isEmpty() || userId.isEmpty()) {
                null
            } else {
                NativeStoredSession(
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    userId = userId,
                )
            }
        }.getOrNull()
    }

    private fun readSessionFromAsyncStorage(context: Context): NativeStoredSession? {
        val raw = readAsyncStorageValue(context, legacySessionKey)?.trim().orEmpty()
        return parseStoredSession(raw)
    }

    private fun readDeviceIdentityFromAsyncStorage(context: Context): NativeDeviceIdentity? {
        val raw = readAsyncStorageValue(context, legacyDeviceIdKey)?.trim().orEmpty()
        if (raw.isEmpty()) {
            return null
        }

        return NativeDeviceIdentity(
            deviceId = raw,
            platform = "android",
        )
    }

    private fun updateAsyncStorageSessionTokens(context: Context, accessToken: String, refreshToken: String) {
        if (accessToken.isEmpty() || refreshToken.isEmpty()) {
            return
        }
        val raw = readAsyncStorageValue(context, legacySessionKey)?.trim().orEmpty()
        if (raw.isEmpty()) {
            return
        }

        runCatching {
            val json = JSONObject(raw)
            val userId = json.optJSONObject("user")?.optString("id").orEmpty().trim()
            if (userId.isEmpty()) {
                return
            }
            json.put("accessToken", accessToken)
            json.put("refreshToken", refreshToken)
            writeAsyncStorageValue(context, legacySessionKey, json.toString())
        }
    }

    /**
     * Blank tokens or a missing session JSON leave the JSON untouched; unparsable JSON is skipped
     * silently by runCatching.
     */
    private fun updateStoredSessionJsonTokens(context: Context, accessToken: String, refreshToken: String) {
        if (accessToken.isEmpty() || refreshToken.isEmpty()) {
            return
        }
        val raw = readSessionJson(context)?.trim().orEmpty()
        if (raw.isEmpty()) {
            return
        }
        runCatching {
            val json = JSONObject(raw)
            json.put("accessToken", accessToken)
            json.put("refreshToken", refreshToken)
            syncSessionJson(context, json.toString())
        }
    }

    /**
     * Any failure, such as a missing table or a database that cannot be opened, yields null, so
     * callers treat it as "no legacy value". The query limits to one row and reads column 0, the
     * only one selected.
     */
    private fun readAsyncStorageValue(context: Context, key: String): String? =
        runCatching {
            context.openOrCreateDatabase(asyncStorageDbName, Context.MODE_PRIVATE, null).use { db ->
                db.query(
                    asyncStorageTable,
                    arrayOf(asyncStorageValueColumn),
                    "$asyncStorageKeyColumn = ?",
                    arrayOf(key),
                    null,
                    null,
                    null,
                    "1",
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }
        }.getOrNull()

    /**
     * CONFLICT_REPLACE makes a write to an existing key replace that row. Errors are swallowed.
     */
    private fun writeAsyncStorageValue(context: Context, key: String, value: String) {
        runCatching {
            context.openOrCreateDatabase(asyncStorageDbName, Context.MODE_PRIVATE, null).use { db ->
                val values = ContentValues().apply {
                    put(asyncStorageKeyColumn, key)
                    put(asyncStorageValueColumn, value)
                }
                db.insertWithOnConflict(
                    asyncStorageTable,
                    null,
                    values,
                    android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
        }
    }

    /**
     * Deletes the row for the key; errors are swallowed, so a missing database or table does not
     * disturb the callers that clear legacy keys.
     */
    private fun removeAsyncStorageValue(context: Context, key: String) {
        runCatching {
            context.openOrCreateDatabase(asyncStorageDbName, Context.MODE_PRIVATE, null).use { db ->
                db.delete(
                    asyncStorageTable,
                    "$asyncStorageKeyColumn = ?",
                    arrayOf(key),
                )
            }
        }
    }
}
