/*
 * Exercises MainActivity for a signed-in user: the requests list and its paging, sync errors,
 * accepting and closing a request, the sound picker and logout. The @Before method stores
 * credentials, a device id and a sound. open() then queues a token response ahead of the given
 * pages and builds the activity, so the server sees the token request first and the first requests
 * page second. Requests are held in Repository and outlive the activity, which is why @After
 * destroys any screen still open.
 */
package blk.valet

import android.content.Context
import android.os.Vibrator
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import blk.valet.core.model.StoreManager
import blk.valet.core.view.MessageDialogFragment
import blk.valet.model.BLDeviceInfo
import blk.valet.model.Repository
import blk.valet.view.activities.LoginActivity
import blk.valet.view.activities.MainActivity
import blk.valet.view.fragments.ChangeSoundFragment
import blk.valet.view.fragments.LogoutDialogFragment
import blk.valet.view.fragments.ValetRequestConfirmationDialogFragment
import blk.valet.view.fragments.ValetRequestsFragment
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit

class MainScreenTest : AppTest() {

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    /**
     * Builds one request as JSON from an id and a status, with ticket "T-$id" and contact "Guest
     * $id". extra is inserted before the closing brace, so any extra text must begin with a comma.
     */
    private fun request(id: Int, status: Int, extra: String = "") =
        """{"Id":$id,"StatusId":$status,"ContactName":"Guest $id","RequestDate":"2026-01-02T10:00:00+0000",
           "CreateDate":"2026-01-01T10:00:00+0000","Vehicle":{"Make":"Ford","Model":"Focus","Tag":{"TicketNumber":"T-$id"}},
           "Property":{"Name":"Harbor View"}$extra}"""

    private fun page(vararg requests: String, next: String? = null) =
        json("""{"value":[${requests.joinToString(",")}]${next?.let { ",\"@odata.nextLink\":\"$it\"" } ?: ""}}""")

    @Before
    fun signedIn() {
        StoreManager.usernameStore.store("valet")
        StoreManager.passwordStore.store("valet123")
        StoreManager.deviceInfoStore.store(BLDeviceInfo("device-1"))
        StoreManager.notificationSoundStore.store("BUZZ.mp3")
    }

    private fun open(vararg responses: okhttp3.mockwebserver.MockResponse) {
        server.enqueue(tokenResponse())
        responses.forEach { server.enqueue(it) }
        // setup() takes the activity through create, start and resume, which starts the first sync
        // against the queued responses.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The list's requests are shared through Repository: a screen left open would act on them too. */
    @After
    fun closeScreen() {
        // isInitialized covers tests that never called open; isDestroyed covers tests that closed
        // the screen themselves.
        if (this::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
    }

    private val fragment get() = activity.supportFragmentManager.findFragmentByTag(ValetRequestsFragment.TAG) as ValetRequestsFragment
    private val list get() = activity.findViewById<RecyclerView>(R.id.requestsRecyclerView)
    private fun row(position: Int): android.view.View {
        var row: android.view.View? = null
        // Waits until the RecyclerView has laid out a child at that position, then returns it.
        waitUntil { list.getChildAt(position)?.also { row = it } != null }
        return row!!
    }

    /** The texts of a row as the adapter binds them. */
    private fun rowText(position: Int, id: Int): String {
        // Creating and binding a fresh holder reads the adapter's current data even when the
        // laid-out row has not been rebound yet.
        val holder = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(holder, position)
        return holder.itemView.findViewById<TextView>(id).text.toString()
    }

    private fun <T> dialogIn(fragments: androidx.fragment.app.FragmentManager, tag: String): T {
        // Waits until the dialog itself is showing, not only until the fragment is added, because
        // a DialogFragment creates its dialog later in its lifecycle.
        waitUntil { (fragments.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        @Suppress("UNCHECKED_CAST")
        return (fragments.findFragmentByTag(tag) as DialogFragment).dialog as T
    }

    private fun player(fragment: androidx.fragment.app.Fragment) =
        fragment.javaClass.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(fragment) as android.media.MediaPlayer

    private fun navigate(item: Int) {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer opens and closes without animation, and performIdentifierAction runs the item
        // as if it had been tapped.
        drawer.openDrawer(GravityCompat.START, false)
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
        drawer.closeDrawer(GravityCompat.START, false)
        waitUntil { true }
    }

    @Test
    fun `the list shows pending and accepted requests of all pages, titled by property, and alerts while one is pending`() {
        // The first page holds requests 1 (status 1) and 2 (status 2) plus a nextLink that skips
        // two; the second page holds request 5, so three rows are expected.
        open(page(request(1, 1), request(2, 2), next = "http://127.0.0.1:18765/Valet/PropEmp/v1/Requests?\$skip=2"), page(request(5, 2)))
        waitUntil { list.adapter!!.itemCount == 3 }

        assertEquals("Harbor View", activity.supportActionBar!!.title)
        assertTrue(activity.supportActionBar!!.subtitle!!.startsWith("Last updated: "))
        assertEquals("Garage tag T-1\nFord Focus", rowText(0, R.id.requestTitle))
        assertEquals("Guest 1", rowText(0, R.id.requestReceiver))
        // A status 1 row offers Accept, while a status 2 row offers Close.
        assertEquals("Accept", rowText(0, R.id.requestActionText))
        assertEquals("Close", rowText(1, R.id.requestActionText))
        // The first request taken is the token grant and is dropped; the second is the first
        // requests page.
        val first = server.takeRequest().let { server.takeRequest() }
        assertTrue(first.path!!.startsWith("/Valet/PropEmp/v1/Requests?"))
        // Only statuses 1 and 2 are asked for.
        assertEquals("StatusId eq 1 or StatusId eq 2", first.requestUrl!!.queryParameter("\$filter"))
        // The second page is fetched from the nextLink as given, with device-id appended.
        assertEquals("/Valet/PropEmp/v1/Requests?\$skip=2&device-id=device-1", server.takeRequest().path)
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // While a status 1 request is listed, the device vibrates and the fragment's player is
        // playing.
        assertTrue(shadowOf(vibrator).isVibrating)
        assertTrue(player(fragment).isPlaying)

        // A manual sync asks again.
        server.enqueue(page())
        // Selects the synchronize options item the way the framework would; the empty page then
        // empties the list and shows the no-requests view.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).optionsMenu.findItem(R.id.synchronize))
        waitUntil { list.adapter!!.itemCount == 0 }
        assertTrue(activity.findViewById<TextView>(R.id.noRequestsErrorView).isShown)
    }

    @Test
    fun `a failed sync shows its error`() {
        open(json("""{"statusCode":500,"message":"Server is down"}""", 500))
        // The error dialog lives in the fragment's child fragment manager, not in the activity's.
        val dialog = dialogIn<AlertDialog>(fragment.childFragmentManager, MessageDialogFragment.TAG)
        assertEquals("Server is down", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun `an unreadable page shows the unknown error, and a screen closed mid-sync takes no list`() {
        // "no link" is not a usable URL, so the paged sync fails and the unknown-error text is
        // shown.
        open(page(request(1, 1), next = "no link"))
        val dialog = dialogIn<AlertDialog>(fragment.childFragmentManager, MessageDialogFragment.TAG)
        assertEquals(activity.getString(R.string.error_unknown), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // The delayed body keeps this sync in flight while the screen is destroyed.
        server.enqueue(page(request(2, 1)).setBodyDelay(500, TimeUnit.MILLISECONDS))
        Repository.syncValetRequestsNow()
        // Taking three requests makes sure the delayed one has reached the server before the
        // screen closes.
        repeat(3) { server.takeRequest() }
        controller.pause().stop().destroy()
        // The sleep outlasts the body delay, so the response arrives after destroy; requests
        // staying null shows that the result is dropped.
        Thread.sleep(1000)
        waitUntil { true }
        assertNull(Repository.requests.value)
    }

    private fun tapAction(): AlertDialog {
        // Tapping the first row's action button opens the confirmation dialog in the fragment's
        // child manager.
        row(0).findViewById<android.view.View>(R.id.requestActionButton).performClick()
        return dialogIn(fragment.childFragmentManager, ValetRequestConfirmationDialogFragment.TAG)
    }

    @Test
    fun `accepting and closing a request asks first, patches it and updates the row, and closed rows leave`() {
        open(page(request(1, 1)))
        waitUntil { list.adapter!!.itemCount == 1 }
        // Drops the token and page requests, so the next takeRequest returns the PATCH.
        server.takeRequest(); server.takeRequest()

        server.enqueue(okhttp3.mockwebserver.MockResponse().setResponseCode(204))
        val accept = tapAction()
        assertEquals("Accept this valet request?", accept.findViewById<TextView>(android.R.id.message)!!.text.toString())
        accept.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { rowText(0, R.id.requestActionText) == "Close" }
        val patch = server.takeRequest()
        assertEquals("PATCH", patch.method)
        assertEquals("/Valet/PropEmp/v1/Requests(1)?device-id=device-1", patch.path)
        // Accepting patches only the status, to 2, on the request addressed by its id.
        assertEquals("{\"StatusId\":2}", patch.body.readUtf8())

        // The first confirmation must be gone before tapAction looks for the next one under the
        // same tag.
        waitUntil { fragment.childFragmentManager.findFragmentByTag(ValetRequestConfirmationDialogFragment.TAG) == null }
        server.enqueue(okhttp3.mockwebserver.MockResponse().setResponseCode(204))
        tapAction().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { list.adapter!!.itemCount == 0 }
        // Closing sends status 3, and the closed row is removed from the list.
        assertEquals("{\"StatusId\":3}", server.takeRequest().body.readUtf8())
        assertTrue(activity.findViewById<TextView>(R.id.noRequestsErrorView).isShown)
    }

    @Test
    fun `a failed update shows its error and leaves the row as it was`() {
        open(page(request(1, 1)))
        waitUntil { list.adapter!!.itemCount == 1 }
        // With the server down, the PATCH fails at the network layer; the row keeps its Accept
        // action.
        server.shutdown()
        tapAction().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val error = dialogIn<AlertDialog>(fragment.childFragmentManager, MessageDialogFragment.TAG)
        assertEquals("No network connection. Please try again.", error.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Accept", rowText(0, R.id.requestActionText))
    }

    @Test
    fun `the notification sound list ticks the current sound, plays a tapped one and saves it`() {
        open(page())
        navigate(R.id.changeSoundItem)
        waitUntil { activity.supportFragmentManager.findFragmentByTag(ChangeSoundFragment.TAG)?.view != null }
        val sounds = activity.findViewById<RecyclerView>(R.id.soundsList)
        // Position 2 holds the stored "BUZZ.mp3", shown as "Buzz" with the tick visible.
        waitUntil { sounds.findViewHolderForAdapterPosition(2) != null }
        assertEquals("Buzz", sounds.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<TextView>(R.id.sound).text)
        assertTrue(sounds.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<android.view.View>(R.id.currentNotificationSound).isShown)

        // Tapping position 3 plays that sound and shows the save item. Saving then stores
        // "BELL_1.mp3", the file at that position.
        sounds.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        waitUntil { true }
        assertTrue(player(activity.supportFragmentManager.findFragmentByTag(ChangeSoundFragment.TAG)!!).isPlaying)
        assertTrue(shadowOf(activity).optionsMenu.findItem(R.id.save_notification_sound).isVisible)

        shadowOf(activity).clickMenuItem(R.id.save_notification_sound)
        assertEquals("BELL_1.mp3", StoreManager.notificationSoundStore.load())
    }

    @Test
    fun `logging out from the drawer asks, then forgets tokens and credentials and opens login`() {
        open(page())
        // Waits until both queued responses have been requested before starting logout.
        waitUntil { server.requestCount == 2 }
        navigate(R.id.logOutItem)
        // The logout dialog is a platform android.app.AlertDialog in the activity's manager,
        // unlike the AppCompat dialogs elsewhere.
        val dialog = dialogIn<android.app.AlertDialog>(activity.supportFragmentManager, LogoutDialogFragment.TAG)
        assertEquals("Do you want to log out?", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming clears the user name, password and token, and starts LoginActivity.
        waitUntil { StoreManager.usernameStore.load() == null }

        assertNull(StoreManager.passwordStore.load())
        assertNull(oAuthManager.token)
        assertEquals(LoginActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
