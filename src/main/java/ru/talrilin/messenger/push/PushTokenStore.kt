/*
 * Persists push tokens in a private SharedPreferences file. Each fetched token is kept under a
 * per-provider pending key, and the endpoint the JS side chose is kept as a provider/token pair.
 * Selecting a token that equals its provider's pending one removes that pending entry, so
 * pendingTokens returns only tokens that have not been adopted. Writes use apply, which updates
 * the in-memory values at once and saves to disk asynchronously.
 */
package ru.talrilin.messenger.push

import android.content.Context

object PushTokenStore {
    private const val PREFS = "talrilin_push_provider"
    private const val SELECTED_PROVIDER = "selected_provider"
    private const val SELECTED_TOKEN = "selected_token"

    fun recordToken(context: Context, provider: String, token: String) {
        val normalized = token.trim()
        // A blank token never overwrites an existing pending one.
        if (normalized.isEmpty()) {
            return
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("pending_$provider", normalized)
            .apply()
    }

    fun select(context: Context, provider: String, token: String) {
        val normalized = token.trim()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
            .putString(SELECTED_PROVIDER, provider)
            .putString(SELECTED_TOKEN, normalized)
        // Example: with pending_fcm set to "abc", select("fcm", " abc ") trims the token to "abc",
        // finds a match and removes the pending entry. Any other token leaves it in place.
        if ((prefs.getString("pending_$provider", "") ?: "") == normalized) {
            editor.remove("pending_$provider")
        }
        // Provider, token and the pending removal go through one editor, so they are applied
        // together.
        editor.apply()
    }

    fun selected(context: Context): Pair<String, String>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val provider = prefs.getString(SELECTED_PROVIDER, "") ?: ""
        val token = prefs.getString(SELECTED_TOKEN, "") ?: ""
        return if (provider.isEmpty() || token.isEmpty()) null else provider to token
    }

    fun pendingTokens(context: Context): Map<String, String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val result = mutableMapOf<String, String>()
        // Only these two providers are read; other keys are ignored.
        listOf("fcm", "hms").forEach { provider ->
            val key = "pending_$provider"
            val token = prefs.getString(key, "") ?: ""
            if (token.isNotEmpty()) {
                result[provider] = token
            }
        }
        return result
    }

    fun clear(context: Context) {
        // Wipes both the selected endpoint and every pending token.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
