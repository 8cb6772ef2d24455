package blk.valet

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import blk.valet.view.activities.LoginActivity
import blk.valet.view.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * The start: runs the app in Robolectric as Android starts it (the manifest's Application, then
 * the launcher activity, then each activity that one starts) and prints the visible texts of each
 * screen it reaches. Given -Dvalet.user and -Dvalet.password, it types them on the login screen
 * and taps the login button, as a user does; given -Dvalet.taps=N, it then taps the first
 * request's action button and confirms, N times.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // The host's part: the media player is told about the sounds it is given.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            settle(3)
            print(activity)
            val user = System.getProperty("valet.user")
            if (activity is LoginActivity && user != null) {
                activity.findViewById<EditText>(R.id.userNameView).setText(user)
                activity.findViewById<EditText>(R.id.passwordView).setText(System.getProperty("valet.password", ""))
                settle(1)
                activity.findViewById<View>(R.id.loginButton).performClick()
                settle(5)
                print(activity)
            }
            if (activity is MainActivity) {
                repeat(Integer.getInteger("valet.taps", 0)) {
                    activity.findViewById<RecyclerView>(R.id.requestsRecyclerView).getChildAt(0)
                        ?.findViewById<View>(R.id.requestActionButton)?.performClick()
                    settle(1)
                    (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
                    settle(3)
                    print(activity)
                }
            }
            intent = shadowOf(app).nextStartedActivity
        }
    }

    /** Lets the app's background work finish, running the main looper meanwhile. */
    private fun settle(seconds: Int) {
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    private fun print(activity: Activity) {
        println("== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finished)" else ""}")
        texts(activity.window.decorView).forEach { println("   $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("   -- dialog")
            texts(dialog.window!!.decorView).forEach { println("   $it") }
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
