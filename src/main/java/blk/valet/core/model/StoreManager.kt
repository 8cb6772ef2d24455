/*
 * Gives named stores that each hold one value. Each preference store is a PreferenceStorage that
 * reads and writes its one key through the lambdas it is given, in a single preferences file.
 * store and delete commit with apply, so writes finish asynchronously.
 */
package blk.valet.core.model

import android.content.Context
import android.content.SharedPreferences
import blk.valet.core.utils.applicationContext
import blk.valet.model.BLDeviceInfo
import blk.valet.network.Client
import blk.valet.network.Environment
import com.welravia.deviceidprovider.DeviceIdProvider
import java.util.Date

/**
 * The app's stores. All but the device info are kept in the app's preferences; the device id is
 * kept through DeviceIdProvider, typed by the client's environment.
 */
object StoreManager {
    val usernameStore = stringStorage("username")
    val passwordStore = stringStorage("password")
    /**
     * A missing key loads as null, not as true; the default is never used because contains is
     * checked first.
     */
    val rememberMeStore: IStorage<Boolean> = PreferenceStorage("remember_me", { if (contains(it)) getBoolean(it, true) else null }, { key, value -> putBoolean(key, value) })
    val notificationSoundStore = stringStorage("notification_sound")
    /**
     * Kept as epoch milliseconds: a Date of 1000 ms is stored as the long 1000 and read back as
     * Date(1000).
     */
    val lastSyncDateStore: IStorage<Date> = PreferenceStorage("last_sync_date", { if (contains(it)) Date(getLong(it, 0)) else null }, { key, value -> putLong(key, value.time) })

    val deviceInfoStore: IStorage<BLDeviceInfo> = object : IStorage<BLDeviceInfo> {
        // Read on each access, so a null environment falls back to LIVE's type.
        private val type get() = (Client.environment ?: Environment.LIVE).env

        override fun load() = DeviceIdProvider.load(applicationContext, type)?.let { BLDeviceInfo(it) }

        override fun store(storeItem: BLDeviceInfo) {
            // A device info whose value is null stores nothing and leaves any earlier id in place.
            storeItem.value?.let { DeviceIdProvider.save(applicationContext, it, type) }
        }

        override fun delete() = DeviceIdProvider.delete(applicationContext, type)
    }

    private fun stringStorage(key: String): IStorage<String> =
        PreferenceStorage(key, { getString(it, null) }, { name, value -> putString(name, value) })

    private class PreferenceStorage<T>(
        private val key: String,
        private val read: SharedPreferences.(String) -> T?,
        private val write: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor
    ) : IStorage<T> {
        private val prefs get() = applicationContext.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE)

        override fun load(): T? = prefs.read(key)

        override fun store(storeItem: T) = prefs.edit().write(key, storeItem).apply()

        override fun delete() = prefs.edit().remove(key).apply()
    }

    private const val STORAGE_NAME = "valet_storage"
}
