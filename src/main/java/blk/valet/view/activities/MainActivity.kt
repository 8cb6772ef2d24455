/*
 * Hosts the main screen, a navigation drawer around a fragment container, and starts with the
 * valet requests list. The toggle field is shared state. Picking the sound item turns the drawer
 * indicator off so the home button shows a back icon, and the home button and the back key turn it
 * on again when they pop the back stack. Drawer menu actions close the drawer, then hand their
 * follow-up to a drawer listener.
 */
package blk.valet.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import blk.valet.R
import blk.valet.core.listeners.BaseDrawerListener
import blk.valet.core.utils.changeFragment
import blk.valet.view.fragments.ChangeSoundFragment
import blk.valet.view.fragments.LogoutDialogFragment
import blk.valet.view.fragments.ValetRequestsFragment
import com.google.android.material.navigation.NavigationView
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    companion object {

        /**
         * Intent that opens this screen; SplashActivity uses it for signed-in users.
         */
        fun getIntent(context: Context): Intent =
                Intent(context, MainActivity::class.java)
    }

    private var toggle: ActionBarDrawerToggle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        configureDrawerLayout()
        configureNavigationView()

        // On recreation the fragment manager restores the current fragment itself, so adding the
        // list again here would stack a second copy.
        if (savedInstanceState == null) {
            changeFragment(ValetRequestsFragment.newInstance(), tag = ValetRequestsFragment.TAG)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button has two roles: with a back stack entry it acts as back, otherwise it
        // opens or closes the drawer. Returning true without calling super marks the click as
        // handled.
        if (item.itemId == android.R.id.home) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                toggle?.isDrawerIndicatorEnabled = true
                supportFragmentManager.popBackStackImmediate()
            } else if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.openDrawer(GravityCompat.START)
            } else {
                drawerLayout.closeDrawer(GravityCompat.START)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back is handled in order: pop a pushed fragment, then close an open drawer, and only
        // then fall back to the default.
        if (supportFragmentManager.backStackEntryCount > 0) {
            toggle?.isDrawerIndicatorEnabled = true
            supportFragmentManager.popBackStackImmediate()
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    private fun configureDrawerLayout() {
        // The toggle gets the accent-tinted arrow and is registered as a drawer listener, so the
        // icon animates as the drawer slides; syncState matches the icon to the drawer's current
        // state.
        val drawable = DrawerArrowDrawable(this)
        drawable.color = ContextCompat.getColor(this, R.color.accent_color)
        toggle = ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close)
        toggle?.drawerArrowDrawable = drawable
        toggle?.let { drawerLayout.addDrawerListener(it) }
        toggle?.syncState()
    }

    private fun configureNavigationView() {
        navigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(it: MenuItem): Boolean {
                var result: Boolean
                when (it.itemId) {
                    R.id.changeSoundItem -> {
                        result = true
                        // With the indicator off, the custom back icon shows until a pop turns the
                        // indicator back on.
                        toggle?.isDrawerIndicatorEnabled = false
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
                        drawerLayout.closeDrawer(GravityCompat.START)
                        // The fragment change runs from a listener added to the drawer, not
                        // directly here.
                        drawerLayout.addDrawerListener(BaseDrawerListener(true) {
                            changeFragment(ChangeSoundFragment.newInstance(), true, true, ChangeSoundFragment.TAG)
                        })
                    }
                    R.id.logOutItem -> {
                        result = true
                        drawerLayout.closeDrawer(GravityCompat.START)
                        drawerLayout.addDrawerListener(BaseDrawerListener(true) {
                            LogoutDialogFragment.newInstance(getString(R.string.settings_log_out_dialog_message),
                                    positiveButton = getString(R.string.settings_log_out_dialog_positive_button))
                                    .show(supportFragmentManager, LogoutDialogFragment.TAG)
                        })
                    }
                    else -> result = false
                }
                // True marks the item as handled; any other menu id returns false.
                return result
            }
        })

    }
}
