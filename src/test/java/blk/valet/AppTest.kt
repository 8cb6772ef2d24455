package blk.valet

import android.content.Context
import android.os.Looper
import android.util.Base64
import blk.valet.core.model.StoreManager
import blk.valet.model.Repository
import blk.valet.network.Client
import blk.valet.network.retrofit.MainUserApiAuthenticator
import blk.valet.network.retrofit.MainUserApiHandler
import com.welravia.authorization.ContextProvider
import com.welravia.authorization.oauth.OAuthManager
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.koin.core.inject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import sun.misc.Unsafe
import java.net.InetAddress
import java.time.Duration

/**
 * Each test runs the app from its manifest's Application, with the network at a local server on
 * the port that the build's valet.api.url and valet.auth.url name.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val server = MockWebServer()

    @Before
    fun startHost() {
        server.start(InetAddress.getByName("127.0.0.1"), 18765)
        // The host's part: the media player is told about the sounds it is given.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
    }

    @After
    fun stopHost() {
        Repository.cancelSyncTimer()
        server.shutdown()
        // LiveData drops later posts while one is pending, so none is left for Robolectric's reset.
        waitUntil { true }
        stopKoin()
        // Kotlin objects outlive the test's Application: their Koin look-ups go to the next one.
        Client.setDelegate("oAuthManager", Client.inject<OAuthManager>())
        Client.setDelegate("mainUserApiHandler", lazy { MainUserApiHandler(MainUserApiAuthenticator(), StoreManager.deviceInfoStore) })
        ContextProvider.setDelegate("context", ContextProvider.inject<Context>())
    }

    private fun Any.setDelegate(name: String, value: Lazy<*>) {
        val field = javaClass.getDeclaredField("$name\$delegate")
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
    }

    protected val oAuthManager: OAuthManager get() = KoinContextHandler.get().get()

    /** Runs the block on a worker thread, as the app's network calls run, and waits for it. */
    protected fun <T> onWorker(block: () -> T): T = Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()

    /** Runs the main looper while background work goes on, until the condition holds. */
    protected fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun json(body: String, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    /** A token as JWTs come, URL-safe base64: this name's encoding holds an underscore. No scope leaves the entry out. */
    protected fun jwt(userType: Int = 14840, scope: String? = SCOPE): String {
        val scopes = scope?.split(" ")?.joinToString(",", ",\"scope\":[", "]") { "\"$it\"" } ?: ""
        val payload = """{"name":"Zoë","sub":"7"$scopes,"user_type":"{\"id\":$userType}"}"""
        return "e30." + Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".sig"
    }

    protected fun tokenResponse(userType: Int = 14840, scope: String? = SCOPE, refreshToken: String = "refresh-1", expiresIn: Int = 3600) =
        json("""{"access_token":"${jwt(userType, scope)}","refresh_token":"$refreshToken","id_token":"id-1","token_type":"Bearer","expires_in":$expiresIn,"scope":"$scope"}""")

    companion object {
        const val SCOPE = "openid offline_access valet_api"
    }
}
