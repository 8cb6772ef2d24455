/*
 * Tests the API client's call pipeline against the local server. It covers sign-in from stored
 * credentials, the headers and device id on each call, refresh and retry on a 401, and device
 * registration on a 400. The server answers requests in the order the responses were queued, and
 * takeRequest returns requests in the order they were made. So each test's enqueue and take
 * sequence follows the expected call order.
 */
package blk.valet

import blk.valet.core.model.StoreManager
import blk.valet.model.BLDeviceInfo
import blk.valet.network.Client
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ApiHandlerTest : AppTest() {

    /**
     * Blocks until the call finishes; a failed call throws here.
     */
    private fun getRequests() = onWorker { Client.apiService.getRequests().blockingGet() }

    /**
     * Credentials and a device id are stored before each test, so a call first logs in with them.
     */
    @Before
    fun signedIn() {
        StoreManager.usernameStore.store("valet")
        StoreManager.passwordStore.store("valet123")
        StoreManager.deviceInfoStore.store(BLDeviceInfo("device-1"))
    }

    @Test
    fun `calls log in with the stored credentials and carry their headers and the device id`() {
        server.enqueue(tokenResponse())
        server.enqueue(json("""{"value":[]}"""))
        getRequests()

        // The first request is the password grant built from the stored credentials.
        assertTrue(server.takeRequest().body.readUtf8().contains("username=valet&password=valet123"))
        val request = server.takeRequest()
        assertEquals("application/json", request.getHeader("Accept"))
        assertEquals("Bearer ${jwt()}", request.getHeader("Authorization"))
        assertNotNull(request.getHeader("Ocp-Apim-Subscription-Key"))
        assertEquals("device-1", request.requestUrl!!.queryParameter("device-id"))
    }

    @Test
    fun `a 401 is answered by a token refresh and the call is retried with the new token`() {
        server.enqueue(tokenResponse())
        server.enqueue(json("""{"statusCode":401}""", 401))
        server.enqueue(tokenResponse(userType = 14430, refreshToken = "refresh-2"))
        server.enqueue(json("""{"value":[]}"""))
        getRequests()

        server.takeRequest()
        server.takeRequest()
        val refresh = server.takeRequest()
        assertEquals("/connect/token", refresh.path)
        // The refresh sends the refresh token from the first token response.
        assertEquals("grant_type=refresh_token&refresh_token=refresh-1", refresh.body.readUtf8())
        assertEquals("Bearer ${jwt(userType = 14430)}", server.takeRequest().getHeader("Authorization"))
        assertEquals("refresh-2", oAuthManager.token?.refreshToken)
    }

    @Test
    fun `a 400 without a stored device id registers the device and the call is retried with it`() {
        StoreManager.deviceInfoStore.delete()
        server.enqueue(tokenResponse())
        server.enqueue(json("""{"statusCode":400}""", 400))
        server.enqueue(json("""{"value":"device-9"}"""))
        server.enqueue(json("""{"value":[]}"""))
        getRequests()

        server.takeRequest()
        // After the delete, the call goes out with device-id 0 and gets a 400; the id returned by
        // registration is then stored and used for the retry.
        assertEquals("0", server.takeRequest().requestUrl!!.queryParameter("device-id"))
        assertEquals("/Devices/v2/RegisterNewDevice", server.takeRequest().requestUrl!!.encodedPath())
        assertEquals("device-9", server.takeRequest().requestUrl!!.queryParameter("device-id"))
        assertEquals("device-9", StoreManager.deviceInfoStore.load()?.value)
    }

    @Test
    fun `a 400 with a stored device id is not retried`() {
        server.enqueue(tokenResponse())
        server.enqueue(json("""{"statusCode":400,"message":"Bad request"}""", 400))
        val error = runCatching { getRequests() }.exceptionOrNull()
        assertEquals("Bad request", (error as com.welravia.core.network.RetrofitException).localizedDescription)
        // Only two requests are made, the token request and the one failing call, with no
        // registration or retry.
        assertEquals(2, server.requestCount)
    }
}
