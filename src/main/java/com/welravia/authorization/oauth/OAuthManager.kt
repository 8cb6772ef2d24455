/*
 * Keeps the main user's token and the sub-user's token bag in separate stores and obtains them
 * from auth services built for the current domains. Main-user grants (password, refresh and
 * authorization code) go through requestToken and are stored on success. The multi-login refresh
 * and the per-user lookup store into the sub-user bag instead. initWithDomain must run before any
 * request, because the services are lateinit. The token getters read their store again on every
 * access.
 */
package com.welravia.authorization.oauth

import com.welravia.authorization.ContextProvider
import com.welravia.authorization.LoginManager
import com.welravia.authorization.MainAuthenticationHandler
import com.welravia.authorization.MultiAuthAuthenticationHandler
import com.welravia.authorization.di.OAUTH_SCOPE
import com.welravia.authorization.multilogin.BLAuthApiService
import io.reactivex.Single
import okhttp3.Interceptor
import org.koin.core.KoinComponent
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Holds the main user's and the sub-user's tokens, and gets them from the sign-in server.
 */
class OAuthManager(private val loginManager: LoginManager) : IOAuthManager, KoinComponent {

    val tokenStore = OAuthTokenStore(ContextProvider.context)
    private val multiauthTokenStore = MultiAuthTokenBagStore(ContextProvider.context)

    private val mainAuthenticationHandler by lazy { MainAuthenticationHandler() }
    private val multiAuthAuthenticationHandler by lazy { MultiAuthAuthenticationHandler() }

    private var scope: Scope? = null
    private lateinit var authService: BLAuthService
    private lateinit var authApiService: BLAuthApiService

    val token: OAuthToken?
        get() = tokenStore.load()

    val multiauthToken: MultiAuthTokenBag?
        get() = multiauthTokenStore.load()

    override val mainAccessToken: AuthToken?
        get() = token

    override val subUserAccessToken: AuthToken?
        get() = multiauthToken

    /**
     * Empty when no main token is stored.
     */
    override val authorizationHeader: String
        get() = mainAccessToken?.authorizationHeader ?: ""

    /**
     * The services for the domains come from a new scope when the domains change.
     */
    fun initWithDomain(authDomain: String, apiDomain: String, interceptor: Interceptor) {
        // For example, domains a and b give the id "a b"; the same pair again keeps the open scope
        // and its services.
        val scopeId = "$authDomain $apiDomain"
        if (scope?.id != scopeId) {
            // Closing releases the services scoped to the old domains.
            scope?.close()
            scope = getKoin().createScope(scopeId, named(OAUTH_SCOPE)).also {
                authService = it.get { parametersOf(authDomain) }
                authApiService = it.get { parametersOf(apiDomain, interceptor) }
            }
        }
    }

    override fun requestAccessToken(username: String, password: String): Single<AuthToken> =
        requestMainToken(mapOf(
            GRANT_TYPE to GRANT_RESOURCE_OWNER,
            USERNAME_KEY to username,
            PASSWORD_KEY to password,
            SCOPE_KEY to loginManager.scopeString
        ))

    /**
     * A missing refresh token is sent as an empty string; the new token replaces the stored main
     * token.
     */
    fun refreshAccessToken(token: AuthToken): Single<OAuthToken> =
        storeMainToken(mapOf(
            GRANT_TYPE to GRANT_REFRESH_TOKEN,
            REFRESH_TOKEN to (token.refreshToken ?: "")
        ))

    /**
     * Adds the multi-login client id and stores the result as a new bag in place of the sub-user
     * tokens; the main token is left untouched.
     */
    fun refreshMLAToken(token: AuthToken): Single<MultiAuthTokenBag> =
        requestToken(mapOf(
            GRANT_TYPE to GRANT_REFRESH_TOKEN,
            REFRESH_TOKEN to (token.refreshToken ?: ""),
            CLIENT_ID_KEY to MLA_CLIENT_ID
        )).map { MultiAuthTokenBag(it).also { bag -> multiauthTokenStore.store(bag) } }

    override fun requestAccessTokenForCode(accessCode: String, redirectUrl: String): Single<AuthToken> =
        requestMainToken(mapOf(
            GRANT_TYPE to GRANT_AUTHORIZATION_CODE,
            "code" to accessCode,
            "redirect_uri" to redirectUrl
        ))

    /**
     * Uses the API service instead of the token endpoint; the returned bag becomes the current
     * sub-user's.
     */
    override fun requestAccessTokenForUser(userId: String): Single<AuthToken> =
        authApiService.getTokensForUser(userId)
            .map<AuthToken> { it.also { bag -> multiauthTokenStore.store(bag) } }

    override fun authenticateMainUser(): AuthToken? = mainAuthenticationHandler.authenticate()

    override fun authenticateSubUser(): AuthToken? = multiAuthAuthenticationHandler.authenticate()

    override fun logout() {
        // Clears the main token and then the sub-user's, so no sub-user session outlives the main
        // one.
        tokenStore.delete()
        logoutSubuser()
    }

    override fun logoutSubuser() {
        multiauthTokenStore.delete()
    }

    /**
     * Widens the stored OAuthToken to AuthToken for the interface.
     */
    private fun requestMainToken(params: Map<String, String>): Single<AuthToken> =
        storeMainToken(params).map<AuthToken> { it }

    private fun storeMainToken(params: Map<String, String>): Single<OAuthToken> =
        requestToken(params).doOnSuccess { tokenStore.store(it) }

    /**
     * A null authorization token is sent as an empty string.
     */
    private fun requestToken(params: Map<String, String>): Single<OAuthToken> =
        authService.requestAccessToken(loginManager.authorizationToken ?: "", params)
}
