package com.welravia.authorization

import android.os.Looper
import com.welravia.authorization.oauth.AuthToken
import com.welravia.authorization.oauth.OAuthError
import com.welravia.core.network.RetrofitException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.koin.core.KoinComponent
import org.koin.core.inject

internal abstract class BaseAuthenticationHandler : KoinComponent {
    private val loginManager: LoginManager by inject()
    private val gson: Gson by inject()

    abstract fun getToken(): AuthToken?
    protected abstract fun refreshToken(token: AuthToken): AuthToken?
    protected abstract fun login(): AuthToken?
    protected abstract fun loginWithNewScope(): AuthToken?

    fun authenticate(): AuthToken? {
        // Subclasses block on network calls, so calling this on the main thread throws an
        // AssertionError.
        assertWorkerThread()

        val token = getToken()
        val jwtPayload = getTokenPayload(token)
        // A token without a JWT payload or a scope entry counts as having no scopes, so it always
        // goes to loginWithNewScope.
        val scopes = jwtPayload?.let { it["scope"] as List<String>? } ?: listOf()
        return when {
            // No token yet: log in
            token == null -> login()

            // Relogin with new scopes if the current token is missing some of them
            !scopes.containsAll(loginManager.scopeString.split(" ")) -> loginWithNewScope()

            // Refresh token
            else -> processRefreshToken()
        }
    }

    /**
     * This refreshes even an unexpired token, and getToken in subclasses may already have
     * refreshed an expired one.
     */
    private fun processRefreshToken(): AuthToken? {
        return getToken()?.let { refreshToken(it) }
    }

    /**
     * Only a 400 whose cause is invalid_grant logs out; every other failure keeps the session.
     */
    protected fun handleRefreshTokenError(exception: RetrofitException?) {
        // If the refresh fails due to the refresh token being invalid, log the user out.
        if (exception?.errorCode == 400) {
            val oAuthError = exception.cause as? OAuthError
            if (oAuthError?.error == OAuthError.ErrorType.INVALID_GRANT.errorCode) {
                loginManager.logout()
            }
        }
    }

    protected fun getTokenPayload(token: AuthToken?): Map<String, Any>? {
        val jwtPayloadJson = token?.jwt?.payloadJson ?: return null
        val type = object : TypeToken<Map<String, Any>>() {}.type
        return gson.fromJson<Map<String, Any>>(jwtPayloadJson, type)
    }

    protected fun assertWorkerThread() {
        // Threads without a Looper pass this check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw AssertionError("Must be called in a worker thread")
        }
    }
}
