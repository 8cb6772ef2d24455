/*
 * Supplies the app's side of the OAuth flow: the client credentials and scope for token requests,
 * re-login from the stored credentials, and logout. The sub-user re-login reads the sub claim from
 * the current sub-user token's JWT payload. A missing token, a missing payload or an empty sub
 * gives a failed Single, and no request is made.
 */
package blk.valet.network

import android.util.Base64
import blk.valet.ValetApplication
import blk.valet.core.model.StoreManager
import com.welravia.authorization.LoginManager
import com.welravia.authorization.oauth.AuthToken
import com.welravia.authorization.oauth.BASIC_TOKEN_TYPE
import com.welravia.authorization.oauth.OAuthManager
import com.welravia.core.network.RetrofitException
import io.reactivex.Single
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject

class LoginManagerImpl : LoginManager, KoinComponent {
    private val oAuthManager: OAuthManager by inject()

    /**
     * The app's client id, as the token endpoint's Basic authorization.
     */
    override val authorizationToken: String? =
        "$BASIC_TOKEN_TYPE " + Base64.encodeToString("$CLIENT_ID:".toByteArray(), Base64.NO_WRAP)

    override val scopeString: String = "openid offline_access valet_api"

    /**
     * Missing credentials are sent as empty strings, so a token request is still made.
     */
    override fun relogin(): Single<out AuthToken> =
        oAuthManager.requestAccessToken(StoreManager.usernameStore.load() ?: "", StoreManager.passwordStore.load() ?: "")

    /**
     * Gets new tokens for the sub-user named by the current sub-user token.
     */
    override fun reloginCurrentSubuser(): Single<AuthToken> =
        oAuthManager.subUserAccessToken?.jwt?.payloadJson
            ?.let { JSONObject(it).optString("sub") }
            ?.takeIf { it.isNotEmpty() }
            ?.let { oAuthManager.requestAccessTokenForUser(it) }
            ?: Single.error(RetrofitException.unexpectedError(IllegalStateException("No current sub-user")))

    override fun logout() {
        ValetApplication.logout()
    }

    private companion object {
        /**
         * Sent with a colon and an empty secret as the Basic credentials, base64-encoded on one
         * line.
         */
        const val CLIENT_ID = "valet-app"
    }
}
