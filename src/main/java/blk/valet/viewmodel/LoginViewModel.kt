/*
 * Keeps the typed user name and password, republishes whether both are non-blank after each edit,
 * and on performLogin runs a login followed by device registration, posting loading, success or
 * error to loginLiveData. The text handlers must run before performLogin, which reads the stored
 * fields and returns without posting anything when either is blank. Only one login subscription is
 * held at a time, and it is disposed when the ViewModel is cleared.
 */
package blk.valet.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import blk.valet.core.utils.errorMessage
import blk.valet.network.Client
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class LoginViewModel : ViewModel() {

    /**
     * Created on first access; each login attempt posts loading first, then one success or error.
     */
    val loginLiveData: MutableLiveData<ValetResponse<Unit>> by lazy { MutableLiveData<ValetResponse<Unit>>() }
    private val isLoginButtonEnabledLiveData: MutableLiveData<Boolean> = MutableLiveData()

    private var userName: String? = null

    private var password: String? = null

    private var loginDisposable: Disposable? = null

    private fun isLoginEnabled(): Boolean {
        // Null, empty or whitespace-only text in either field gives false.
        return !userName.isNullOrBlank() && !password.isNullOrBlank()
    }

    fun onUserNameTextChanged(userName: String?) {
        this.userName = userName
        // postValue may be called from any thread; rapid edits can merge into one delivered value.
        isLoginButtonEnabledLiveData.postValue(isLoginEnabled())
    }

    fun onPasswordTextChanged(password: String?) {
        this.password = password
        isLoginButtonEnabledLiveData.postValue(isLoginEnabled())
    }

    fun performLogin() {
        // Nulls become empty strings so the single blank check below covers both cases.
        val userName = this.userName ?: ""
        val password = this.password ?: ""
        if (userName.isBlank() || password.isBlank()) {
            return
        }

        // A login still in flight is dropped for the new one.
        loginDisposable?.dispose()
        loginDisposable = Client.login(userName, password)
            .doOnSubscribe {
                // Runs at subscription, so observers see loading before any network call.
                loginLiveData.postValue(ValetResponse.loading())
            }
            .flatMap {
                // A user of another type gets the login's error and registers no device.
                if (it.status == ValetResponse.Status.ERROR) Single.just(ValetResponse.error<Unit>(it.message))
                else Client.registerDevice().map { ValetResponse.success(Unit) }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Success carries Unit, so observers only learn that login and registration both
                // finished.
                loginLiveData.postValue(it)
            }, { error ->
                loginLiveData.postValue(ValetResponse.error(error.errorMessage))
            })
    }

    val isLoginEnabled: LiveData<Boolean>
        get() = isLoginButtonEnabledLiveData

    override fun onCleared() {
        super.onCleared()
        // Stops a pending login from posting into this ViewModel after it is cleared.
        loginDisposable?.dispose()
    }
}
