/*
 * Checks two device-id rules. The stored device id is kept separately for each environment the
 * client is initialized with. A missing id can also be read through the content provider of
 * another installed package whose signatures match this app's. The second test installs such a
 * sibling on the shadow package manager, registers SiblingProvider under the sibling's authority
 * and then loads ids for three types through DeviceIdProvider.load.
 */
package blk.valet

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import blk.valet.core.model.StoreManager
import blk.valet.model.BLDeviceInfo
import blk.valet.network.Client
import blk.valet.network.Environment
import com.welravia.deviceidprovider.DeviceIdProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DeviceIdTest : AppTest() {

    /** A sibling app's provider: live ids come typed, dev ids untyped, and it has no qa id. */
    class SiblingProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers by the last path segment. "live" gives a row with a type column, "dev" gives a
         * row without one, and any other segment gives an empty cursor, so a "qa" query finds
         * nothing.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            when (uri.lastPathSegment) {
                "live" -> MatrixCursor(arrayOf("deviceId", "type")).apply { addRow(arrayOf("sibling-live", "live")) }
                "dev" -> MatrixCursor(arrayOf("deviceId")).apply { addRow(arrayOf("sibling-dev")) }
                else -> MatrixCursor(arrayOf("deviceId"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun `the device id is kept per environment`() {
        // Storing "live-1" before the switch to DEV shows that the DEV store starts empty. After
        // switching back to LIVE the first value is still there, so the DEV write did not replace
        // it.
        StoreManager.deviceInfoStore.store(BLDeviceInfo("live-1"))
        Client.initialize(Environment.DEV)
        assertNull(StoreManager.deviceInfoStore.load())
        StoreManager.deviceInfoStore.store(BLDeviceInfo("dev-1"))
        Client.initialize(Environment.LIVE)
        assertEquals("live-1", StoreManager.deviceInfoStore.load()?.value)
    }

    @Test
    fun `a missing id is taken from a sibling app signed like this one, typed or for the default type`() {
        val app = RuntimeEnvironment.getApplication()
        val packages = shadowOf(app.packageManager)
        // This app and the sibling get the same signature array, which is the condition the test's
        // name sets for taking the sibling's id.
        val signature = arrayOf(Signature("0102"))
        packages.getInternalMutablePackageInfo(app.packageName).signatures = signature
        packages.installPackage(PackageInfo().apply {
            packageName = "com.example.sibling"
            signatures = signature
            providers = arrayOf(ProviderInfo().apply { authority = "com.example.sibling.provider.deviceId"; packageName = "com.example.sibling" })
        })
        // Registers the provider under the authority declared in the sibling's ProviderInfo, so
        // queries to that authority reach SiblingProvider.
        Robolectric.setupContentProvider(SiblingProvider::class.java, "com.example.sibling.provider.deviceId")

        assertEquals("sibling-live", DeviceIdProvider.load(app, "live"))
        // Loading the live id also writes it into deviceInfoStore, not only returns it.
        assertEquals("sibling-live", StoreManager.deviceInfoStore.load()?.value)
        // The "dev" answer carries only an untyped row, and load still returns null for it.
        assertNull(DeviceIdProvider.load(app, "dev"))
        assertNull(DeviceIdProvider.load(app, "qa"))
    }
}
