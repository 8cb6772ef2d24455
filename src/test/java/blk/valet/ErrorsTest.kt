/*
 * Checks how errors become the text users see through the errorMessage extension, and what a
 * failed server call reports to Sentry. The first test wraps causes in an HTTP 400
 * RetrofitException through http(). The second test captures Sentry events in a callback, makes
 * device registration fail with a 500, and then makes a plain API call fail with a 404.
 */
package blk.valet

import blk.valet.core.model.StoreManager
import blk.valet.core.utils.errorMessage
import blk.valet.model.BLDeviceInfo
import blk.valet.network.Client
import blk.valet.network.error.ApiError
import blk.valet.network.error.BLServerInternalError
import com.welravia.authorization.oauth.OAuthError
import com.welravia.core.network.RetrofitException
import io.sentry.Sentry
import io.sentry.event.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class ErrorsTest : AppTest() {

    /**
     * Builds a 400 error around the cause. It copies the cause's localizedDescription onto the
     * error when the cause is a LocalizedThrowable, and sets null otherwise.
     */
    private fun http(cause: Throwable?) = RetrofitException.httpError("HTTP 400", cause, 400).apply {
        localizedDescription = (cause as? com.welravia.authorization.LocalizedThrowable)?.localizedDescription
    }

    @Test
    fun `errors become the user's messages`() {
        assertEquals("No network connection. Please try again.", RetrofitException.networkError(IOException()).errorMessage)
        // invalid_grant maps to fixed wording, while invalid_client shows the server's description
        // as it is.
        assertEquals("Wrong user name or password.", http(OAuthError("invalid_grant", "nope")).errorMessage)
        assertEquals("Client unknown", http(OAuthError("invalid_client", "Client unknown")).errorMessage)
        // An ApiError shows its inner server error's message first, then its own message, then the
        // generic text when both are null.
        assertEquals("Inner", http(ApiError(400, "Outer", BLServerInternalError("Inner", "E1"))).errorMessage)
        assertEquals("Outer", http(ApiError(400, "Outer", null)).errorMessage)
        assertEquals("Something went wrong. Please try again.", http(ApiError(400, null, null)).errorMessage)
        assertEquals("Something went wrong. Please try again.", RetrofitException.unexpectedError(Exception()).errorMessage)
        assertEquals("Something went wrong. Please try again.", IllegalStateException("x").errorMessage)
    }

    @Test
    fun `a server error is reported to tracking with the request's and the error's fields, a refused call is not`() {
        val events = mutableListOf<Event>()
        // Each event is recorded, and the callback returns false so nothing is actually sent.
        Sentry.getStoredClient().addShouldSendEventCallback { events += it; false }
        StoreManager.usernameStore.store("valet")
        StoreManager.passwordStore.store("valet123")
        // The token response answers the login that precedes registration; the 500 then answers
        // the registration itself.
        server.enqueue(tokenResponse())
        server.enqueue(json("""{"statusCode":500,"message":"Server is down","error":{"message":"Database","code":"DB1"}}""", 500))
        val error = runCatching { onWorker { Client.registerDevice().blockingGet() } }.exceptionOrNull()
        // The thrown error carries the inner server error's message "Database", not the outer
        // "Server is down".
        assertEquals("Database", (error as RetrofitException).localizedDescription)

        val extra = events.single().extra
        assertEquals("POST", extra["Method"])
        assertEquals("http://127.0.0.1:18765/Devices/v2/RegisterNewDevice", extra["Url"])
        assertEquals(500, extra["Code"])
        assertEquals("Database", extra["Error Message"])
        assertTrue(extra.containsKey("userAgent"))
        // The inner error's code is reported under its own key next to the request's method, URL
        // and status.
        assertEquals("DB1", extra["ApiError.ServerInternalError.Code"])

        // With a device id stored, a 404 from getRequests adds no event, so the count stays at the
        // single registration report.
        StoreManager.deviceInfoStore.store(BLDeviceInfo("device-1"))
        server.enqueue(json("""{"statusCode":404,"message":"Not found"}""", 404))
        runCatching { onWorker { Client.apiService.getRequests().blockingGet() } }
        assertEquals(1, events.size)
    }
}
