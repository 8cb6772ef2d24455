/*
 * Supplies the MultiAuth token to the base handler's authenticate flow. getToken refreshes an
 * expired stored token through the MLA refresh call, and refresh failures go to the shared refresh
 * error handler. Login signs in the current subuser. A scope mismatch first relogs the main user,
 * then the subuser. Subuser login turns HTTP failures into a logout and a null result.
 */
package com.welravia.authorization

import com.welravia.authorization.oauth.AuthToken
import com.welravia.authorization.oauth.OAuthManager
import com.welravia.core.network.RetrofitException
import org.koin.core.KoinComponent
import org.koin.core.inject

internal class MultiAuthAuthenticationHandler : BaseAuthenticationHandler(), KoinComponent {
    private val oAuthManager: OAuthManager by inject()
    private val loginManager: LoginManager by inject()

    /**
     * Returns the current MultiAuth token. If it is expired, it makes a call to refresh it.
     */
    @Synchronized
    override fun getToken(): AuthToken? {
        assertWorkerThread()
        val token = oAuthManager.multiauthToken
        // Expiry alone triggers the refresh; a missing token comes back null so authenticate calls
        // login.
        return if (token?.isExpired() == true) {
            refreshToken(token)
        } else token
    }

    /**
     * Makes a call to refresh the token. If successful, returns it.
     */
    override fun refreshToken(token: AuthToken): AuthToken? {
        assertWorkerThread()
        return try {
            oAuthManager.refreshMLAToken(token).blockingGet()
        } catch (exception: RetrofitException) {
            handleRefreshTokenError(exception)
            null
        }
    }

    override fun login(): AuthToken? {
        assertWorkerThread()
        return loginSubuser()
    }

    override fun loginWithNewScope(): AuthToken? {
        assertWorkerThread()
        // The main user's new token is not used here, and a RetrofitException from this call is
        // not caught in this method.
        loginManager.relogin().blockingGet()
        return loginSubuser()
    }

    private fun loginSubuser(): AuthToken? {
        return try {
            assertWorkerThread()
            // This is a blocking call, so it stays under the worker-thread check above.
            loginManager.reloginCurrentSubuser().blockingGet()
        } catch (ex: RetrofitException) {
            if (ex.kind == RetrofitException.Kind.HTTP) {
                loginManager.logout()
            }
            null
        }
    }
}
