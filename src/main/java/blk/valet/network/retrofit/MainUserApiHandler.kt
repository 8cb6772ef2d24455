/*
 * Completes BaseApiHandler by attaching the main user's Authorization header to each request.
 */
package blk.valet.network.retrofit

import blk.valet.core.model.IStorage
import blk.valet.core.model.StoreManager
import blk.valet.model.BLDeviceInfo
import blk.valet.network.Client
import okhttp3.Authenticator
import okhttp3.Request

class MainUserApiHandler(
    authenticatorDelegate: Authenticator,
    deviceStore: IStorage<BLDeviceInfo>
) : BaseApiHandler(authenticatorDelegate, deviceStore) {

    override fun addAuthorization(newRequest: Request.Builder) {
        // Uses the cached token if there is one. Otherwise it logs in synchronously with the
        // stored credentials, using empty strings when they are missing, and blocks the calling
        // thread while holding authenticationLock.
        val mainAccessToken = oAuthManager.mainAccessToken
                ?: Client.login(
                    StoreManager.usernameStore.load() ?: "",
                    StoreManager.passwordStore.load() ?: ""
                ).blockingGet().data
        // If the login yields no token, the request goes out without an Authorization header.
        if (mainAccessToken != null) {
            newRequest.header(HEADER_AUTHORIZATION, mainAccessToken.authorizationHeader)
        }
    }

}
