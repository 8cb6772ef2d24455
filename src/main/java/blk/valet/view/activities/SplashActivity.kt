/*
 * Picks the first screen and then finishes itself. A signed-in user goes to MainActivity unless
 * the remember-me store loads false, in which case ValetApplication.logout runs. Anyone else goes
 * to LoginActivity.
 */
package blk.valet.view.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import blk.valet.ValetApplication
import blk.valet.core.model.StoreManager
import blk.valet.network.Client

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Client.isLoggedIn) {
            if (StoreManager.rememberMeStore.load() == false) {
                ValetApplication.logout()
            } else {
                startActivity(MainActivity.getIntent(this))
            }
        } else {
            startActivity(LoginActivity.getIntent(this))
        }
        finish()
    }
}
