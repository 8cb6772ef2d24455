/*
 * Checks the OAuth manager against the mock token endpoint. It covers the password grant and how
 * its token is persisted, and when authenticateMainUser logs in again versus refreshes. It also
 * covers expiry, logout after a refused refresh, sub-user tokens and the authorization-code grant.
 * Credentials are stored before each test so a fresh password login is always possible. logIn runs
 * a grant with a chosen expiry and scope and takes its request off the server, so form() reads the
 * body of whatever request follows.
 */
package blk.valet

import blk.valet.core.model.StoreManager
import blk.valet.view.activities.LoginActivity
import com.welravia.authorization.oauth.MultiAuthTokenBag
import com.welravia.authorization.oauth.OAuthTokenStore
import com.welravia.core.network.RetrofitException
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class OAuthTest : AppTest() {

    /**
     * Blocks until the token arrives and consumes the grant request, so later takeRequest calls
     * see only what comes after.
     */
    private fun logIn(expiresIn: Int = 3600, scope: String? = SCOPE) {
        server.enqueue(tokenResponse(expiresIn = expiresIn, scope = scope))
        oAuthManager.requestAccessToken("valet", "valet123").blockingGet()
        server.takeRequest()
    }

    private fun form() = server.takeRequest().body.readUtf8()

    @Before
    fun credentials() {
        StoreManager.usernameStore.store("valet")
        StoreManager.passwordStore.store("valet123")
    }

    @Test
    fun `the password grant sends the client, scope and credentials, and the token is kept across restarts`() {
        server.enqueue(tokenResponse())
        val token = oAuthManager.requestAccessToken("valet", "valet123").blockingGet()

        val request = server.takeRequest()
        // The client identifies itself with a fixed Basic header on the token call.
        assertEquals("Basic dmFsZXQtYXBwOg==", request.getHeader("Authorization"))
        // The scope is sent space-separated and percent-encoded after the credentials.
        assertEquals("grant_type=password&username=valet&password=valet123&scope=openid%20offline_access%20valet_api", request.body.readUtf8())
        // Reading through a new OAuthTokenStore shows the token was persisted, not only held in
        // memory.
        val stored = OAuthTokenStore(RuntimeEnvironment.getApplication()).load()!!
        assertEquals(token.authorizationHeader, stored.authorizationHeader)
        assertEquals("refresh-1", stored.refreshToken)
        assertEquals("id-1", stored.identityToken)
        assertEquals(token.authorizationHeader, oAuthManager.authorizationHeader)
    }

    @Test
    fun `authentication logs in without a token, logs in again for missing scopes and else refreshes`() {
        server.enqueue(tokenResponse())
        // With no token, authentication runs a password grant from the stored credentials.
        onWorker { oAuthManager.authenticateMainUser() }
        assertTrue(form().startsWith("grant_type=password&username=valet"))

        // A token scoped only to "openid", or one with no scope, leads to a new password login
        // rather than a refresh.
        for (scope in listOf("openid", null)) {
            logIn(scope = scope)
            server.enqueue(tokenResponse())
            onWorker { oAuthManager.authenticateMainUser() }
            assertTrue(form().startsWith("grant_type=password&username=valet"))
        }

        // The loop leaves a full-scope token, so this call refreshes with "refresh-1" and keeps
        // the refresh token it gets back.
        server.enqueue(tokenResponse(refreshToken = "refresh-2"))
        onWorker { oAuthManager.authenticateMainUser() }
        assertEquals("grant_type=refresh_token&refresh_token=refresh-1", form())
        assertEquals("refresh-2", oAuthManager.token?.refreshToken)
    }

    @Test
    fun `an expired token is refreshed before it is used`() {
        // An expiry of zero plus a 5 ms sleep makes the token count as expired.
        logIn(expiresIn = 0)
        Thread.sleep(5)
        assertEquals(true, oAuthManager.token!!.isExpired())
        server.enqueue(tokenResponse(refreshToken = "refresh-2"))
        server.enqueue(tokenResponse(refreshToken = "refresh-3"))
        onWorker { oAuthManager.authenticateMainUser() }
        // Two refresh requests are sent in turn, the second using the refresh token returned by
        // the first.
        assertEquals("grant_type=refresh_token&refresh_token=refresh-1", form())
        assertEquals("grant_type=refresh_token&refresh_token=refresh-2", form())
    }

    @Test
    fun `a refresh refused as invalid_grant logs out`() {
        logIn()
        server.enqueue(json("""{"error":"invalid_grant"}""", 400))
        // A null result is mapped to Unit, so the assertion shows the refused refresh yields no
        // token.
        assertEquals("no token", Unit, onWorker { oAuthManager.authenticateMainUser() ?: Unit })
        waitUntil { true }

        assertNull(oAuthManager.token)
        assertNull(StoreManager.usernameStore.load())
        assertEquals(LoginActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun `sub-user tokens come from the API, expire with the main token and refresh as the multi-login client`() {
        // The main token expires at once, so the sub-user token obtained next counts as expired
        // too.
        logIn(expiresIn = 0)
        server.enqueue(json("""{"AccessToken":"${jwt(userType = 14430)}","RefreshToken":"sub-refresh","IdentityToken":"id"}"""))
        val subUser = onWorker { oAuthManager.requestAccessTokenForUser("102").blockingGet() }
        // The sub-user token is requested from the API with the user id in the path, not from the
        // token endpoint.
        assertEquals("/MultiLoginAuth/v1/GetTokensForUser(userId=102)", server.takeRequest().requestUrl!!.encodedPath())
        assertEquals(subUser.authorizationHeader, oAuthManager.subUserAccessToken?.authorizationHeader)

        server.enqueue(tokenResponse(refreshToken = "sub-refresh-2"))
        server.enqueue(tokenResponse(refreshToken = "sub-refresh-3"))
        Thread.sleep(5)
        val refreshed = onWorker { oAuthManager.authenticateSubUser() }
        // The refresh uses the sub-user's refresh token and names the multi-login client, and it
        // still yields a MultiAuthTokenBag.
        assertEquals("grant_type=refresh_token&refresh_token=sub-refresh&client_id=api-multi-login", form())
        assertTrue(refreshed is MultiAuthTokenBag)

        // Logging out the sub-user clears only the sub-user token.
        oAuthManager.logoutSubuser()
        assertNull(oAuthManager.subUserAccessToken)
    }

    @Test
    fun `a sub-user call refused while the main token cannot be renewed fails instead of being resent`() {
        logIn()
        // Every token call is refused with invalid_grant and every other call gets a 401, so the
        // main token can never be renewed.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/connect/token") json("""{"error":"invalid_grant"}""", 400) else json("{}", 401)
        }
        val error = runCatching { onWorker { oAuthManager.requestAccessTokenForUser("102").blockingGet() } }.exceptionOrNull()
        assertEquals(401, (error as RetrofitException).errorCode)
        // Exactly three requests reach the server, so the 401 is returned rather than resent
        // again.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun `the authorization-code grant stores the main token`() {
        server.enqueue(tokenResponse())
        oAuthManager.requestAccessTokenForCode("abc", "valet://done").blockingGet()
        // The redirect URI is form-encoded in the authorization-code body.
        assertEquals("grant_type=authorization_code&code=abc&redirect_uri=valet%3A%2F%2Fdone", form())
        assertEquals("refresh-1", oAuthManager.mainAccessToken?.refreshToken)
        oAuthManager.logout()
        // logout clears the main token set by the code grant.
        assertNull(oAuthManager.mainAccessToken)
    }
}
