/*
 * Checks which activity the splash screen starts for each stored-credential and remember-me state,
 * in one test whose steps build on the same stores.
 */
package blk.valet

import blk.valet.core.model.StoreManager
import blk.valet.view.activities.LoginActivity
import blk.valet.view.activities.MainActivity
import blk.valet.view.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    /**
     * Sets up the splash activity and returns the class name of the next activity it started, or
     * null if none.
     */
    private fun launch(): String? {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className
    }

    @Test
    fun `the launcher routes to login, to main with remembered credentials, or logs out`() {
        assertEquals(LoginActivity::class.java.name, launch())

        StoreManager.usernameStore.store("valet")
        StoreManager.passwordStore.store("secret")
        assertEquals(MainActivity::class.java.name, launch())

        // With remember-me false, launch must route to login and clear both stored credentials.
        StoreManager.rememberMeStore.store(false)
        assertEquals(LoginActivity::class.java.name, launch())
        assertNull(StoreManager.usernameStore.load())
        assertNull(StoreManager.passwordStore.load())
    }
}
