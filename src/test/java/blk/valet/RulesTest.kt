/*
 * Checks rules spread across the app: which OData options the query map keeps, how names map to
 * branches and environments, and how tokens parse. It also covers how the developer-settings diff
 * compares rows, how a valet request row builds its texts, and when the timed sync fires. Gson is
 * taken from the Koin container so tokens parse with the app's registered adapters. Row tests bind
 * one request through ValetRequestsAdapter and read a view's text only while that view and its
 * parents up to the row are visible.
 */
package blk.valet

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import blk.valet.core.model.StoreManager
import blk.valet.devsettings.DevBranchItem
import blk.valet.devsettings.DevDiffCallback
import blk.valet.devsettings.DevEnvironmentItem
import blk.valet.model.Repository
import blk.valet.model.State
import blk.valet.model.Tag
import blk.valet.model.UnitOccupancy
import blk.valet.model.User
import blk.valet.model.ValetRequest
import blk.valet.model.Vehicle
import blk.valet.network.BLDefaultQueryMapBuilder
import blk.valet.network.Branch
import blk.valet.network.CustomBranch
import blk.valet.network.Environment
import blk.valet.network.Main
import blk.valet.network.getUserType
import blk.valet.view.adapters.ValetRequestClickListener
import blk.valet.view.adapters.ValetRequestsAdapter
import blk.valet.viewmodel.ValetResponse
import com.google.gson.Gson
import com.welravia.authorization.oauth.MultiAuthTokenBag
import com.welravia.authorization.oauth.OAuthToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.concurrent.TimeUnit

class RulesTest : AppTest() {

    /**
     * Fetched from the started Koin context on every access.
     */
    private val gson: Gson get() = KoinContextHandler.get().get()

    private fun token(json: String) = gson.fromJson(json, OAuthToken::class.java)

    @Test
    fun `the query map holds only the options that are set`() {
        val map = BLDefaultQueryMapBuilder.build {
            expand = "Status"
            filter = "StatusId eq 1"
            top = "5"
        }
        // Only the three options that were set appear, each under its "$"-prefixed OData key.
        assertEquals(mapOf("\$expand" to "Status", "\$filter" to "StatusId eq 1", "\$top" to "5"), map)
    }

    @Test
    fun `names map to branches and environments`() {
        assertTrue(Branch.byName("main") is Main)
        assertTrue(Branch.byName("feature-x") is CustomBranch)
        assertEquals(Environment.DEV, Environment.byName("dev"))
        // The name "staging" also maps to LIVE.
        assertEquals(Environment.LIVE, Environment.byName("staging"))
    }

    @Test
    fun `tokens are read with their JWT parts, expiry and user type`() {
        val token = token("""{"access_token":"${jwt(userType = 14430)}","token_type":"Bearer","expires_in":60}""")
        // The header and signature come back as the exact segments the jwt helper put in the
        // token.
        assertEquals("e30", token.jwt.header)
        assertEquals("sig", token.jwt.signature)
        assertEquals(14430, token.getUserType())
        // A 60 s lifetime gives an expiry about a minute ahead; the 55 s lower bound leaves room
        // for the time the test itself takes.
        val inAMinute = token.expireDate!!.time - System.currentTimeMillis()
        assertTrue(inAMinute in 55_000..60_000)
        assertEquals(false, token.isExpired())

        // Without token_type the whole token reads as null. Without expires_in it still parses,
        // but the "b" payload yields no user type.
        assertNull(token("""{"access_token":"a.b.c","expires_in":60}"""))
        assertNull(token("""{"access_token":"a.b.c","token_type":"Bearer"}""").getUserType())

        // JSON nulls, as the writers emit for missing values, read as missing.
        val bare = token("""{"access_token":"a.b.c","refresh_token":null,"id_token":null,"token_type":"Bearer","expires_in":null,"scope":null}""")
        // An explicit JSON null reads as an absent refresh token.
        assertNull(bare.refreshToken)
        val bag = gson.fromJson("""{"AccessToken":"a.b.c","RefreshToken":null,"IdentityToken":null}""", MultiAuthTokenBag::class.java)
        // The payload is the middle dot-separated segment, taken as it stands.
        assertEquals("b", bag.jwt.payload)
    }

    @Test
    fun `the diff tells rows by name or environment and their changes by selection`() {
        val callback = DevDiffCallback()
        // Branch rows match by name whatever their selection, but a changed selection makes their
        // contents differ.
        assertTrue(callback.areItemsTheSame(DevBranchItem(Main(), false), DevBranchItem(Branch.byName("main"), true)))
        assertFalse(callback.areContentsTheSame(DevBranchItem(Main(), false), DevBranchItem(Main(), true)))
        assertFalse(callback.areItemsTheSame(DevEnvironmentItem(Environment.LIVE, true), DevEnvironmentItem(Environment.DEV, true)))
        // Environment rows match only on the same environment, and a branch row never matches an
        // environment row.
        assertFalse(callback.areItemsTheSame(DevBranchItem(Main(), false), DevEnvironmentItem(Environment.LIVE, false)))
    }

    private fun bind(request: ValetRequest): View {
        val adapter = ValetRequestsAdapter(object : ValetRequestClickListener {
            // The listener does nothing because only binding is checked.
            override fun onValetRequestClick(valetRequest: ValetRequest) {}
        })
        adapter.requests = mutableListOf(request)
        val holder = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.bindViewHolder(holder, 0)
        return holder.itemView
    }

    /** The text of a view of the row, or null while it or its group is hidden. */
    private fun View.text(id: Int): String? {
        val view = findViewById<TextView>(id)
        // Walks from the view up through its parents and stops after the row itself. Every view in
        // that chain must be VISIBLE, so a hidden group hides its children's text.
        val shown = generateSequence<View>(view) { if (it === this) null else it.parent as View }.all { it.visibility == View.VISIBLE }
        return if (shown) view.text.toString() else null
    }

    @Test
    fun `a row's title prefers the guest ticket, then the vehicle, then the guest and unit`() {
        val unit = UnitOccupancy(companyFamilyName = "Smith", apartmentId = "4B")
        // A guest ticket wins over the unit, and the title's lines are joined by newlines.
        assertEquals("Guest ticket G-7\nGuest Smith (4B)", bind(ValetRequest(guestTicketNumber = "G-7", requestUnit = unit)).text(R.id.requestTitle))
        val vehicle = Vehicle(tag = Tag(ticketNumber = "T-12"), colorText = "Red", make = "Ford", model = "Focus",
            state = State(code = "NY"), licensePlateNumber = "ABC")
        // The vehicle comes before the unit, giving three lines: the garage tag; then colour, make
        // and model; then [state/plate].
        assertEquals("Garage tag T-12\nRed Ford Focus\n[NY/ABC]", bind(ValetRequest(vehicle = vehicle, requestUnit = unit)).text(R.id.requestTitle))
        // A plate without a state shows as "[ABC]" alone.
        assertEquals("[ABC]", bind(ValetRequest(vehicle = Vehicle(licensePlateNumber = "ABC"))).text(R.id.requestTitle))
        assertEquals("Guest Smith (4B)", bind(ValetRequest(requestUnit = unit)).text(R.id.requestTitle))
    }

    @Test
    fun `a row's receiver prefers the contact, then the requesting user, then the unit's family`() {
        val unit = UnitOccupancy(companyFamilyName = "Smith")
        assertEquals("Ann", bind(ValetRequest(contactName = "Ann", requestUser = User("Bo", "Chan"), requestUnit = unit)).text(R.id.requestReceiver))
        // Without a contact, the requesting user's first and last names are used; with no first
        // name, only the last name is shown.
        assertEquals("Bo Chan", bind(ValetRequest(requestUser = User("Bo", "Chan"), requestUnit = unit)).text(R.id.requestReceiver))
        assertEquals("Chan", bind(ValetRequest(requestUser = User(lastName = "Chan"))).text(R.id.requestReceiver))
        assertEquals("Smith", bind(ValetRequest(requestUnit = unit)).text(R.id.requestReceiver))
        // With no source at all, the receiver view is hidden, so text() returns null.
        assertNull(bind(ValetRequest()).text(R.id.requestReceiver))
    }

    @Test
    fun `a row's times read relative to now, and a pickup for now hides the requested time`() {
        val now = System.currentTimeMillis()
        // The pickup is 26 h 330 s ahead; 330 s is 5 min 30 s, so the text reads 1 day 2 hours 5
        // minutes, and the leftover 30 s is dropped. The creation is 2 h 30 s back, so it reads "2
        // hours ago."
        val later = bind(ValetRequest(
            requestDate = Date(now + TimeUnit.HOURS.toMillis(26) + TimeUnit.SECONDS.toMillis(330)),
            createDate = Date(now - TimeUnit.HOURS.toMillis(2) - TimeUnit.SECONDS.toMillis(30))))
        assertTrue(later.text(R.id.requestPickup)!!.endsWith("(1 day 2 hours 5 minutes from now)"))
        assertEquals("2 hours ago.", later.text(R.id.requestRequested))

        val forNow = Date(now - TimeUnit.SECONDS.toMillis(30))
        val pickupNow = bind(ValetRequest(requestDate = forNow, createDate = forNow))
        // When the request and creation dates are the same moment in the last minute, the row
        // shows "Pickup now" and hides the requested line.
        assertEquals("Pickup now (less than a minute ago)", pickupNow.text(R.id.requestPickup))
        assertNull(pickupNow.text(R.id.requestRequested))
    }

    @Test
    fun `the timed sync waits for the rest of the interval since the last sync`() {
        // A sync stamped just now makes the timer wait, so no request arrives within the 500 ms
        // checked.
        StoreManager.lastSyncDateStore.store(Date())
        Repository.syncValetRequestsByTimer()
        Thread.sleep(500)
        assertEquals(0, server.requestCount)

        // With the last sync 25 s back, the state is LOADING at once and a request reaches the
        // server within 5 s.
        StoreManager.lastSyncDateStore.store(Date(System.currentTimeMillis() - 25_000))
        Repository.syncValetRequestsByTimer()
        assertEquals(ValetResponse.Status.LOADING, Repository.requests.value?.status)
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS) != null)
    }
}
