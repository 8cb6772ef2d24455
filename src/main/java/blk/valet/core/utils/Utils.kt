/*
 * Top-level helpers that reach resources, system services and the login screen through the
 * application context from ValetApplication, so callers need no Context of their own. They cover
 * string, color and drawable lookup, connectivity checks, fragment swaps, date formatting,
 * user-facing error text and parsing a request body back into a model. getString feeds both the
 * resource-based Date.format and errorMessage. changeFragment relies on MAIN_BACK_STACK, so its
 * pops match only entries it pushed itself.
 */
package blk.valet.core.utils

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.util.Log
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import blk.valet.R
import blk.valet.ValetApplication
import blk.valet.model.Reportable
import blk.valet.view.activities.LoginActivity
import com.welravia.authorization.oauth.OAuthError
import com.welravia.core.network.RetrofitException
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlin.text.Charsets
import okhttp3.RequestBody
import okio.buffer
import okio.sink

val applicationContext: Context
    get() = ValetApplication.context()

/**
 * ObservableProperty calls afterChange on every assignment, so the callback fires even when the
 * new value equals the old one.
 */
fun <T> didSet(initialValue: T, didSet: () -> Unit): ObservableProperty<T> {
    return object : ObservableProperty<T>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {
            didSet()
        }
    }
}

fun getString(@StringRes stringId: Int): String {
    return applicationContext.getString(stringId)
}

fun getString(@StringRes stringId: Int, vararg formatParams: Any): String {
    return applicationContext.getString(stringId, *formatParams)
}

fun getQuantityString(@PluralsRes stringId: Int, count: Int, vararg formatParams: Any): String {
    return applicationContext.resources.getQuantityString(stringId, count, *formatParams)
}

fun getColor(@ColorRes colorId: Int): Int {
    return ContextCompat.getColor(ValetApplication.context(), colorId)
}

/**
 * A missing resource id yields null instead of throwing Resources.NotFoundException.
 */
fun getDrawable(@DrawableRes drawableId: Int): Drawable? {
    return try {
        ContextCompat.getDrawable(applicationContext, drawableId)
    } catch (e: Resources.NotFoundException) {
        null
    }
}

/**
 * The flags start LoginActivity as the root of a fresh task and clear the old one, so Back cannot
 * return to screens from the logged-out session.
 */
fun createLogoutIntent(): Intent = Intent(applicationContext, LoginActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

/**
 * No active network gives a null activeNetworkInfo, which falls through to false.
 */
fun isNetworkConnected(): Boolean =
        (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo
                ?.isConnected ?: false

fun FragmentActivity.changeFragment(fragment: Fragment, addToBackStack: Boolean = false, animate: Boolean = false, tag: String? = null) {
    val transaction = supportFragmentManager.beginTransaction()

    if (animate) {
        transaction.setCustomAnimations(R.anim.fragment_enter,
                                        R.anim.fragment_exit,
                                        R.anim.fragment_pop_enter,
                                        R.anim.fragment_pop_exit);
    }

    // With addToBackStack, the old fragment can be restored with Back; otherwise the existing
    // history is cleared before the replace.
    if (addToBackStack)
        transaction.addToBackStack(MAIN_BACK_STACK)
    else {
        // popBackStack to remove any included fragment on current fragment
        supportFragmentManager.findFragmentById(R.id.fragment)?.apply {
            // Clears nested fragments the current fragment added to its own back stack.
            childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        // Pops the back-stack entries this function tagged, including the named entry itself, so
        // the new fragment becomes the base screen. Both pops are queued ahead of the commit below
        // and so run first.
        supportFragmentManager.popBackStack(MAIN_BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    transaction.replace(R.id.fragment, fragment, tag)
            .commit()
}

inline fun <R> String?.notNullOrBlank(block: (String) -> R): R? {
    // Whitespace-only strings count as blank, so "  " skips the block and returns null, just as
    // null does.
    return if (this != null && !isBlank()) {
        block(this)
    } else {
        null
    }
}

/**
 * The default pattern's Z writes the zone as an RFC 822 offset, such as +0000.
 */
fun Date.format(dateFormat: String = "yyyy'-'MM'-'dd'T'HH':'mm':'ssZ",
                zone: TimeZone = TimeZone.getDefault(),
                locale: Locale = Locale.getDefault()): String {
    // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
    // threads.
    val dateFormater=SimpleDateFormat(dateFormat, locale)
    dateFormater.timeZone = zone;
    return dateFormater.format(this)
}

fun Date.format(@StringRes dateFormatId: Int,
                zone: TimeZone = TimeZone.getDefault(),
                locale: Locale = Locale.getDefault()) = format(getString(dateFormatId), zone, locale)

inline fun <T> LiveData<T>.observe(owner: LifecycleOwner, crossinline handleResult: (T?) -> Unit) {
    observe(owner, Observer { handleResult(it) })
}

val Throwable.errorMessage: String
    get() {
        // Anything that is not a RetrofitException, or a RetrofitException whose kind is
        // UNEXPECTED, falls back to the generic unknown-error text.
        if (this is RetrofitException) {
            return when (kind) {
                RetrofitException.Kind.NETWORK -> getString(R.string.error_network)
                RetrofitException.Kind.HTTP -> {
                    when (cause) {
                        is OAuthError -> {
                            // An OAuth invalid_grant code is mapped to the invalid-credentials
                            // message. For any other code, or for a cause that is not an
                            // OAuthError, localizedDescription is used, and the elvis supplies the
                            // unknown-error text when that is null.
                            when ((cause as OAuthError).error) {
                                OAuthError.ErrorType.INVALID_GRANT.errorCode -> getString(R.string.error_invalid_credentials)
                                else -> localizedDescription
                            }
                        }
                        else -> {
                            localizedDescription
                        }
                    } ?: getString(R.string.error_unknown)
                }
                RetrofitException.Kind.UNEXPECTED -> getString(R.string.error_unknown)
            }
        }
        return getString(R.string.error_unknown)
    }

@Suppress("UNCHECKED_CAST")
inline fun <reified T: Reportable> parseReportable(body: RequestBody, gson: Gson): T? {
    var buffer: ByteArrayOutputStream? = null;
    try {
        buffer = ByteArrayOutputStream()
        // okio wraps the byte stream; emit pushes the buffered bytes through to it, because
        // without it toByteArray could miss data still held in the okio buffer.
        val bufferBody = buffer.sink().buffer()
        body.writeTo(bufferBody)
        bufferBody.emit()

        // Decodes the captured bytes as UTF-8 JSON into the reified type T.
        return gson.fromJson(InputStreamReader(ByteArrayInputStream(buffer.toByteArray()), Charsets.UTF_8), T::class.java)
    } catch (e: IOException) {
        // IO and JSON failures are logged and end in the null return below rather than
        // propagating.
        Log.e("Parse Reportable Error", e.toString())
    } catch(e: JsonParseException) {
        Log.e("Parse Reportable Error", e.toString())
    } finally {
        buffer?.close()
    }

    return null
}

inline fun <E, R> List<E>?.notNullOrEmpty(block: (List<E>) -> R): R? {
    return if (this != null && isNotEmpty()) {
        block(this)
    } else {
        null
    }
}

/**
 * Shared by addToBackStack and popBackStack in changeFragment.
 */
private const val MAIN_BACK_STACK = "main_back_stack"
