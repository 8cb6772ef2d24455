/*
 * Runs the login form. Text watchers feed the username and password into LoginViewModel, which
 * answers through isLoginEnabled and loginLiveData. Login starts from the button or the keyboard's
 * done action. Each loginLiveData status drives the progress dialog; on success the remember-me
 * choice, the credentials (if chosen) and a default notification sound are stored before
 * MainActivity opens in a fresh task, and on error a message dialog appears. Field contents
 * survive recreation through the saved-state bundle.
 */
package blk.valet.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import blk.valet.R
import blk.valet.core.listeners.BaseTextWatcher
import blk.valet.core.model.StoreManager
import blk.valet.core.utils.hideKeyboard
import blk.valet.core.utils.observe
import blk.valet.core.view.MessageDialogFragment
import blk.valet.core.view.ProgressDialogFragment
import blk.valet.devsettings.DeveloperSettingsActivity
import blk.valet.view.adapters.NotificationSound
import blk.valet.viewmodel.LoginViewModel
import blk.valet.viewmodel.ValetResponse
import kotlinx.android.synthetic.main.activity_login.*
import java.util.Calendar

/**
 * A login screen that offers login via username/password.
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        /**
         * This id is passed to NotificationSound.getSoundFileById on every successful login.
         */
        private const val DEFAULT_NOTIFICATION_SOUND = 1
        private const val USERNAME_KEY = "username_key"
        private const val PASSWORD_KEY = "password_key"
        private const val REMEMBER_ME_KEY = "remember_me_key"

        fun getIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }
    }

    // MARK: Properties
    private lateinit var loginViewModel: LoginViewModel

    // MARK: Lifecycle methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The view model is lateinit, so it has to be assigned here before the observers below
        // reach it.
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        loginViewModel.isLoginEnabled.observe(this) {
            // A null value leaves the button disabled.
            loginButton.isEnabled = it == true
        }

        observeLoginLiveData()

        userNameView.addTextChangedListener(object : BaseTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                loginViewModel.onUserNameTextChanged(s?.toString())
            }
        })
        passwordView.addTextChangedListener(object : BaseTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                loginViewModel.onPasswordTextChanged(s?.toString())
            }
        })
        // Only the done action starts a login; returning false for other actions leaves their
        // default handling in place.
        passwordView.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.hideKeyboard()
                loginViewModel.performLogin()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // When nothing has been stored yet, the box starts checked.
        val rememberMe = StoreManager.rememberMeStore.load() ?: true
        rememberMeCheckbox.isChecked = rememberMe

        loginButton.setOnClickListener {
            loginViewModel.performLogin()
            // The button stays disabled until loginLiveData emits again, because every emission
            // re-enables it.
            loginButton.isEnabled = false
        }

        version.text = getString(R.string.login_version, "2.0.3", 77)
        copyright.text = getString(R.string.login_copyright, Calendar.getInstance().get(Calendar.YEAR))

        // A long press on the version label opens the developer settings.
        version.setOnLongClickListener {
            startActivity(Intent(this, DeveloperSettingsActivity::class.java))
            return@setOnLongClickListener true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(USERNAME_KEY, userNameView.text.toString())
        outState.putString(PASSWORD_KEY, passwordView.text.toString())
        outState.putBoolean(REMEMBER_ME_KEY, rememberMeCheckbox.isChecked)
        super.onSaveInstanceState(outState)
    }

    /**
     * This runs after onCreate, so a restored checkbox value replaces the one loaded from the
     * store; a missing key gives true.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            userNameView.setText(savedInstanceState.getString(USERNAME_KEY))
            passwordView.setText(savedInstanceState.getString(PASSWORD_KEY))
            rememberMeCheckbox.isChecked = savedInstanceState.getBoolean(REMEMBER_ME_KEY, true)
        }
    }

    /**
     * Starts observing [loginViewModel]'s live data. This methods should be invoked during
     * onCreate.
     */
    private fun observeLoginLiveData() {
        loginViewModel.loginLiveData.observe(this) {
            // This also runs for LOADING, so the button is enabled while the progress dialog is
            // showing.
            loginButton.isEnabled = true
            // A null response or status matches no branch, and nothing else happens.
            when (it?.status) {
                ValetResponse.Status.LOADING -> {
                    showProgressDialog(true)
                }
                ValetResponse.Status.SUCCESS -> {
                    StoreManager.rememberMeStore.store(rememberMeCheckbox.isChecked)
                    // When the box is unchecked, nothing is written to the username or password
                    // stores here.
                    if (rememberMeCheckbox.isChecked) {
                        StoreManager.usernameStore.store(userNameView.text.toString())
                        StoreManager.passwordStore.store(passwordView.text.toString())
                    }
                    StoreManager.notificationSoundStore.store(
                        NotificationSound.getSoundFileById(DEFAULT_NOTIFICATION_SOUND)
                    )
                        showProgressDialog(false)
                        val intent = MainActivity.getIntent(this)
                        // These flags clear the task, so Back from MainActivity does not return to
                        // this screen.
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    }
                ValetResponse.Status.ERROR -> {
                    showProgressDialog(false)
                    showErrorMessage(it.message ?: getString(R.string.error_unknown))
                }
                }
        }
    }

    private fun showProgressDialog(show: Boolean) {
        // The safe cast gives null when no fragment has the tag.
        val existingDialog = supportFragmentManager.findFragmentByTag(ProgressDialogFragment.TAG) as? DialogFragment
        if (show) {
            // A repeated LOADING emission does not stack a second dialog.
            if (existingDialog != null) {
                return
            }
            val fragment = ProgressDialogFragment.newInstance(
                getString(R.string.login_progress_auth_message),
                getString(R.string.login_progress_auth_title)
            )
            // The user cannot dismiss the dialog while authentication is running.
            fragment.isCancelable = false
            fragment.show(supportFragmentManager, ProgressDialogFragment.TAG)
        } else {
            // When no dialog is showing, this does nothing.
            existingDialog?.dismiss()
        }
    }

    private fun showErrorMessage(errorMessage: String) {
        val existingDialog = supportFragmentManager.findFragmentByTag(MessageDialogFragment.TAG) as? DialogFragment
        // While one error dialog is showing, later errors are dropped.
        if (existingDialog?.isAdded == true) {
            return
        }
        // A multi-line message is shown as title (first line) and message (second line)
        val dialog = if (errorMessage.contains("\n")) {
            // For example, "Login failed\nWrong password" gives the title "Login failed" and the
            // message "Wrong password"; any lines after the second are ignored.
            val errorSplit = errorMessage.split("\n")
            MessageDialogFragment.newInstance(message = errorSplit[1], title = errorSplit[0])
        } else {
            MessageDialogFragment.newInstance(message = errorMessage)
        }
        dialog.show(supportFragmentManager, MessageDialogFragment.TAG)
    }
}
