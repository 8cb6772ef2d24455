/*
 * Configures networking and authentication for the whole process. initialize picks auth and API
 * hosts from environment and branch, hands them to the OAuth manager and builds apiService. The
 * manager and apiService share one handler, which acts as both interceptor and authenticator.
 * initialize must run before apiService or registerDevice is used. login accepts only tokens whose
 * user type is car valet or parking attendant, and registerDevice registers the device once and
 * then reuses the stored result.
 */
package blk.valet.network

import android.os.Build

import blk.valet.R
import blk.valet.core.model.StoreManager
import blk.valet.core.utils.getString
import blk.valet.model.BLDeviceInfo
import blk.valet.model.BLDeviceRequestBody
import blk.valet.network.retrofit.MainUserApiAuthenticator
import blk.valet.network.retrofit.MainUserApiHandler
import blk.valet.viewmodel.ValetResponse

import com.welravia.authorization.oauth.AuthToken
import com.welravia.authorization.oauth.OAuthManager

import io.reactivex.Single

import org.json.JSONObject

import org.koin.core.KoinComponent
import org.koin.core.inject

internal const val CAR_VALET_TYPE = 14840
internal const val PARKING_ATTENDANT_TYPE = 14430

object Client : KoinComponent {
    /**
     * Reading this before initialize throws UninitializedPropertyAccessException.
     */
    lateinit var apiService: ApiService
    var apiDomain: ApiDomain? = null
        private set
    var branch: Branch? = null
        private set
    var environment: Environment? = null
        private set

    /**
     * Created lazily once, then passed to the OAuth manager and to the API client as both
     * interceptor and authenticator.
     */
    private val mainUserApiHandler by lazy {
        MainUserApiHandler(
            MainUserApiAuthenticator(),
            StoreManager.deviceInfoStore
        )
    }

    /**
     * Resolved through Koin on first access, so an OAuthManager definition must already be
     * registered by then.
     */
    private val oAuthManager by inject<OAuthManager>()

    fun initialize(
        environment: Environment = Environment.LIVE,
        branch: Branch? = null
    ) {
        this.environment = environment
        this.branch = branch
        val authDomain = AuthDomain(environment, branch)
        val apiDomain = ApiDomain(environment, branch)
        this.apiDomain = apiDomain
        oAuthManager.initWithDomain(authDomain.domain, apiDomain.domain, mainUserApiHandler)
        apiService = ApiService.create(apiDomain.domain, mainUserApiHandler, mainUserApiHandler)
    }

    fun login(username: String, password: String): Single<ValetResponse<AuthToken>> {
        return oAuthManager.requestAccessToken(username, password)
            .flatMap {
                // A null user type, from a token that could not be parsed, matches neither
                // constant and so yields the error response.
                val userType = it.getUserType()
                Single.just(
                    if (userType != CAR_VALET_TYPE && userType != PARKING_ATTENDANT_TYPE) {
                        ValetResponse.error(getString(R.string.error_invalid_authority))
                    } else {
                        ValetResponse.success(it)
                    }
                )
            }
    }

    fun logout() {
        oAuthManager.logout()
    }

    /**
     * Counts as logged in only when both a username and a password are stored and non-empty; token
     * state is not checked.
     */
    val isLoggedIn: Boolean
        get() = !StoreManager.usernameStore.load().isNullOrEmpty() &&
            !StoreManager.passwordStore.load().isNullOrEmpty()

    fun registerDevice(): Single<BLDeviceInfo> {
        return StoreManager.deviceInfoStore.load().let { deviceInfo ->
            if (deviceInfo == null) {
                // Falls back to a fixed agent string when the system property is unset.
                val userAgent = System.getProperty("http.agent") ?: "okhttp/4.8.1"
                val deviceName = "${Build.BRAND} ${Build.MODEL}"
                // On success the returned info is stored, so later calls skip the network. A
                // failed call stores nothing.
                apiService.registerDevice(BLDeviceRequestBody(userAgent, deviceName))
                    .doOnSuccess {
                        StoreManager.deviceInfoStore.store(it)
                    }
            } else {
                Single.just(deviceInfo)
            }
        }
    }
}

/**
 * Any decode or parse failure yields null.
 */
fun AuthToken.getUserType(): Int? {
    return try {
        val jwtJson = JSONObject(jwt.payloadJson)

        // "user_type" holds an escaped JSON object
        val userTypeString = jwtJson.getString("user_type")
        // Removes every backslash, turning {\"id\":7} into {"id":7} before the id is read.
        val userTypeJson = userTypeString.replace("\\", "")

        JSONObject(userTypeJson).getInt("id")
    } catch (exception: Exception) {
        null
    }
}
