package blk.valet.devsettings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class DeveloperSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: after a recreation the fragment manager restores its fragment,
        // and a fresh one would replace it and lose its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, DeveloperSettingsFragment.newInstance())
                .commit()
        }
    }
}
