/*
 * Holds the access token, refresh token and user id of a stored session.
 */
package ru.talrilin.messenger.calling

data class NativeStoredSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
)
