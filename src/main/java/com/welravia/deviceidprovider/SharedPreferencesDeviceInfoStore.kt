/*
 * Stores one device ID string per type in private shared preferences, under the key
 * device_id_pref-type. Every instance opens the same preferences file, and writes go through
 * apply, so they are saved asynchronously.
 */
package com.welravia.deviceidprovider

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesDeviceInfoStore(applicationContext: Context) {

    private val prefs: SharedPreferences = applicationContext.getSharedPreferences(PRIVATE_STORAGE_NAME, Context.MODE_PRIVATE)

    fun load(type: String): String? = prefs.getString("$DEVICE_ID_PREF-$type", null)
    fun store(storeItem: String, type: String) = prefs.edit().putString("$DEVICE_ID_PREF-$type", storeItem).apply()
    fun delete(type: String) = prefs.edit().remove("$DEVICE_ID_PREF-$type").apply()
}

private const val PRIVATE_STORAGE_NAME = "private_storage_name"
private const val DEVICE_ID_PREF = "device_id_pref"
