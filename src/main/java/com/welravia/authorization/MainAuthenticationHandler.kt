/*
 * Supplies the main OAuth token to the base handler's authenticate flow, blocking on each network
 * call, so every entry point must run off the main thread. getToken reads the stored token and
 * refreshes it only when expired; refresh failures go to the shared refresh error handler. Plain
 * login and new-scope login both block on a full relogin.
 */
package com.welravia.authorization

import com.welravia.authorization.oauth.AuthToken
import com.welravia.authorization.oauth.OAuthManager
import com.welravia.authorization.oauth.OAuthToken
import com.welravia.core.network.RetrofitException
import org.koin.core.KoinComponent
import org.koin.core.inject

internal class MainAuthenticationHandler : BaseAuthenticationHandler(), KoinComponent {

    private val oAuthManager: OAuthManager by inject()
    private val loginManager: LoginManager by inject()

    /**
     * Returns the current OAuth token. If it is expired, it makes a call to refresh it.
     */
    @Synchronized
    override fun getToken(): OAuthToken? {
        assertWorkerThread()
        val token = oAuthManager.token
        // A null token is returned as null rather than refreshed, so authenticate falls through to
        // login.
        return if (token?.isExpired() == true) {
            refreshToken(token)
        } else token
    }

    override fun login(): AuthToken? {
        assertWorkerThread()
        return try {
            loginManager.relogin().blockingGet()
        } catch (ex: RetrofitException) {
            // Only HTTP failures log the user out; other kinds just return null and keep the
            // session.
            if (ex.kind == RetrofitException.Kind.HTTP) {
                loginManager.logout()
            }
            null
        }
    }

    /**
     * Makes a call to refresh the token. If successful, returns it.
     */
    override fun refreshToken(token: AuthToken): OAuthToken? {
        assertWorkerThread()
        return try {
            oAuthManager.refreshAccessToken(token).blockingGet()
        } catch (exception: RetrofitException) {
            handleRefreshTokenError(exception)
            null
        }
    }

    /**
     * Relogin requests the scopes currently configured, so a fresh login also covers the missing
     * ones.
     */
    override fun loginWithNewScope(): AuthToken? = login()
}
