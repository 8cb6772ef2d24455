/*
 * Adds common headers and a device id query parameter to each outgoing OkHttp request, and
 * coordinates credential refresh between concurrent calls. intercept builds headers under
 * authenticationLock, and authenticate holds the same lock while its delegate refreshes
 * credentials, so no request picks up headers in the middle of a refresh. A 400 reply with no
 * stored device id triggers a blocking device registration and one retry. Subclasses supply only
 * the authorization header through addAuthorization, which runs inside that lock.
 */
package blk.valet.network.retrofit

import blk.valet.core.model.IStorage
import blk.valet.model.BLDeviceInfo
import blk.valet.network.Client
import blk.valet.network.Environment
import com.welravia.authorization.oauth.OAuthManager
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.locks.ReentrantLock
import okhttp3.Authenticator
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class BaseApiHandler(
    private val authenticatorDelegate: Authenticator? = null,
    private val deviceStore: IStorage<BLDeviceInfo>? = null
) : Interceptor, Authenticator, KoinComponent {

    private val authenticationLock = Object()
    protected val oAuthManager: OAuthManager by inject()
    /**
     * Lets only one thread at a time run the authenticator delegate. The others wait on
     * authenticationLock instead.
     */
    private val authenticationReentrantLock = ReentrantLock()

    abstract fun addAuthorization(newRequest: Request.Builder)

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val originalHttpUrl = request.url()
        val newRequest = request.newBuilder()
        synchronized(authenticationLock) {
            // When lock is released header will be ready as well.
            newRequest.header(HEADER_ACCEPT, HEADER_ACCEPT_JSON)
            addSecurityHeader(newRequest)
            addDeviceId(originalHttpUrl, newRequest)
            addSubscriptionKey(newRequest)
            addAuthorization(newRequest)
        }
        var response = chain.proceed(newRequest.build())
        // A null deviceStore also counts as empty here, so every 400 then triggers a registration.
        if (response.code() == 400) {
            // Register the device if no device id is stored yet
            if (deviceStore?.load()?.value.isNullOrEmpty()) {
                // Locking on this handler makes concurrent 400 replies register one after another
                // instead of in parallel.
                synchronized(this) {
                    //block until the device is registered
                    Client.registerDevice().blockingGet()
                }
                // Add the device id again to reprocess the call
                addDeviceId(originalHttpUrl, newRequest)
                // The first response is discarded, so it is closed before the retry to release its
                // resources.
                response.close()
                response = chain.proceed(newRequest.build())
            }
        }
        return response
    }

    @Throws(IOException::class)
    override fun authenticate(route: Route?, response: Response): Request? {
        var request: Request? = null
        // tryLock does not wait. The first thread to arrive gets true and runs the delegate, and
        // later threads take the else branch.
        val locked = authenticationReentrantLock.tryLock()
        try {
            if (locked) {
                // A null delegate, or one that returns null, leaves request null, which makes
                // OkHttp stop retrying and return the failed response.
                synchronized(authenticationLock) {
                    //Perform delegate here
                    request = authenticatorDelegate?.authenticate(route, response)
                }
            } else {
                synchronized(authenticationLock) { // Wait for the push to finish
                    // Returning the failed request unchanged makes OkHttp send it again once the
                    // refreshing thread releases the lock.
                    request = response.request()
                }
            }
        } finally {
            if (locked) {
                authenticationReentrantLock.unlock()
            }
        }
        return request
    }

    private fun addDeviceId(originalHttpUrl: HttpUrl, newRequest: Request.Builder) {
        val newHttpUrl = originalHttpUrl.newBuilder()
        // Uses add when the parameter is absent and set when it is present, so the URL never
        // carries two device-id values. For example, ?device-id=abc with 42 stored becomes
        // ?device-id=42.
        if (originalHttpUrl.queryParameter(QUERY_PARAMETER_DEVICE) == null) {
            // Falls back to 0 when there is no store or the stored value is null.
            val deviceId = deviceStore?.load()?.value ?: "0"
            newHttpUrl.addQueryParameter(QUERY_PARAMETER_DEVICE, deviceId)
        } else {
            val deviceId = deviceStore?.load()?.value ?: "0"
            newHttpUrl.setQueryParameter(QUERY_PARAMETER_DEVICE, deviceId)
        }
        newRequest.url(newHttpUrl.build())
    }

    private fun addSecurityHeader(newRequest: Request.Builder) {
        // Only live builds with a branch set get this header.
        if (Client.environment == Environment.LIVE && Client.branch != null) {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // The value is whole seconds past the TIMESTAMP_20010101 offset. For example,
            // 978307260000 ms gives 978307260 - 978307200 = 60.
            newRequest.header(
                HEADER_SECURITY_ACCESS_TOKEN_KEY,
                (calendar.timeInMillis / 1000 - TIMESTAMP_20010101).toString()
            )
        }
    }

    private fun addSubscriptionKey(newRequest: Request.Builder) {
        newRequest.header(
            "Ocp-Apim-Subscription-Key",
            "YOUR_SUBSCRIPTION_KEY"
        )
    }
}
