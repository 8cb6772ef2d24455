/*
 * Gives developer-setting storages one shared private SharedPreferences file, fetched from the
 * application context on each access.
 */
package blk.valet.devsettings

import android.content.Context
import android.content.SharedPreferences

import blk.valet.core.model.IStorage
import blk.valet.core.utils.applicationContext

interface DeveloperSettingsStorage<T> : IStorage<T> {

    val prefs: SharedPreferences
        get() = applicationContext.getSharedPreferences(DEVELOPER_STORAGE_NAME, Context.MODE_PRIVATE)
}
