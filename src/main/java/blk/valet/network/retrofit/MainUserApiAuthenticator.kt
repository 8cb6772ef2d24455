/*
 * Answers an authentication challenge by asking OAuthManager for a fresh main user token and
 * rebuilding the failed request with it.
 */
package blk.valet.network.retrofit

import com.welravia.authorization.oauth.OAuthManager
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import org.koin.core.KoinComponent
import org.koin.core.inject

class MainUserApiAuthenticator : Authenticator, KoinComponent {
    private val oAuthManager: OAuthManager by inject()

    override fun authenticate(route: Route?, response: Response): Request? {
        val request = response.request()
        val newRequest = request.newBuilder()
        val mainAccessToken = oAuthManager.authenticateMainUser()
        // With no token, returning null tells OkHttp to give up and hand back the failed response.
        return if (mainAccessToken != null) {
            newRequest.header(
                HEADER_AUTHORIZATION,
                mainAccessToken.authorizationHeader
            )
            newRequest.build()
        } else {
            null
        }
    }

}
