/*
 * Drives LoginActivity under Robolectric against the mock server. Each test fills the fields,
 * clicks the button, and then checks three things: which requests go out, what the stores keep,
 * and whether MainActivity starts or an error dialog appears. Errors are read from the AlertDialog
 * of the MessageDialogFragment, and the started activity is read from the shadow application.
 */
package blk.valet

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import blk.valet.core.model.StoreManager
import blk.valet.core.view.MessageDialogFragment
import blk.valet.view.activities.LoginActivity
import blk.valet.view.activities.MainActivity
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    /**
     * Built and set up when the test instance is created, so each test method gets its own
     * activity.
     */
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val loginButton get() = activity.findViewById<Button>(R.id.loginButton)

    private fun logIn(user: String, password: String) {
        activity.findViewById<EditText>(R.id.userNameView).setText(user)
        activity.findViewById<EditText>(R.id.passwordView).setText(password)
        waitUntil { true }
        loginButton.performClick()
    }

    /**
     * Waits until the message dialog fragment is attached, then returns the text of the platform
     * message view, or null if the dialog has none.
     */
    private fun errorShown(): String? {
        waitUntil { activity.supportFragmentManager.findFragmentByTag(MessageDialogFragment.TAG) != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag(MessageDialogFragment.TAG) as DialogFragment).dialog as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    private fun dismissError() {
        (activity.supportFragmentManager.findFragmentByTag(MessageDialogFragment.TAG) as DialogFragment).dismiss()
        // The old dialog must be gone before the next error is awaited; otherwise errorShown would
        // find it and return the previous message at once.
        waitUntil { activity.supportFragmentManager.findFragmentByTag(MessageDialogFragment.TAG) == null }
    }

    /**
     * Returns null when no activity was started, which the failure test relies on.
     */
    private fun nextActivity() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    @Test
    fun `a valet logs in with both fields filled, registers the device and reaches the main screen`() {
        activity.findViewById<EditText>(R.id.userNameView).setText("valet")
        waitUntil { true }
        // With only the user name filled, the login button stays disabled.
        assertFalse(loginButton.isEnabled)

        // Responses are served in queue order: first the token grant, then the device registration
        // returning "device-1".
        server.enqueue(tokenResponse())
        server.enqueue(json("""{"value":"device-1"}"""))
        logIn("valet", "valet123")
        waitUntil { StoreManager.usernameStore.load() != null }

        assertEquals(MainActivity::class.java.name, nextActivity())
        assertEquals("valet123", StoreManager.passwordStore.load())
        assertEquals("device-1", StoreManager.deviceInfoStore.load()?.value)
        // A successful login also stores "BUZZ.mp3" as the notification sound.
        assertEquals("BUZZ.mp3", StoreManager.notificationSoundStore.load())
        val token = server.takeRequest()
        assertEquals("/connect/token", token.path)
        // Credentials go form-encoded in the password grant body.
        assertTrue(token.body.readUtf8().contains("grant_type=password&username=valet&password=valet123"))
        // Registration sends device-id=0 because no device id is stored yet.
        assertEquals("/Devices/v2/RegisterNewDevice?device-id=0", server.takeRequest().path)
    }

    @Test
    fun `a parking attendant without remember-me reaches main and keeps no credentials`() {
        activity.findViewById<android.widget.CheckBox>(R.id.rememberMeCheckbox).isChecked = false
        // The token carries the user type this test uses for a parking attendant.
        server.enqueue(tokenResponse(userType = 14430))
        server.enqueue(json("""{"value":"device-1"}"""))
        logIn("attendant", "pw")
        waitUntil { StoreManager.rememberMeStore.load() != null }

        assertEquals(MainActivity::class.java.name, nextActivity())
        // The store keeps false rather than nothing, which is also why the wait above watches for
        // a non-null value. With remember-me off, no user name is kept.
        assertEquals(false, StoreManager.rememberMeStore.load())
        assertNull(StoreManager.usernameStore.load())
    }

    @Test
    fun `wrong credentials, another user type and no network each show their message and stay on login`() {
        // Only the refused grant is queued for the first attempt.
        server.enqueue(json("""{"error":"invalid_grant","error_description":"bad"}""", 400))
        logIn("valet", "wrong")
        assertEquals("Wrong user name or password.", errorShown())

        dismissError()
        server.enqueue(tokenResponse(userType = 10000))
        logIn("resident", "pw")
        assertEquals("Only valet staff and parking attendants can use this app.", errorShown())
        // Both requests so far are token grants; the refused user type caused no registration
        // call.
        assertEquals("no device registration", 2, server.requestCount)

        dismissError()
        // With the server shut down, the next login fails at the network layer.
        server.shutdown()
        logIn("valet", "valet123")
        assertEquals("No network connection. Please try again.", errorShown())

        // After all three failures no activity was started and neither the user name nor a device
        // id was stored.
        assertNull(nextActivity())
        assertNull(StoreManager.usernameStore.load())
        assertNull(StoreManager.deviceInfoStore.load())
    }
}
