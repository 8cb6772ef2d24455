package com.welravia.deviceidprovider

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

object DeviceIdProvider {

    const val DEVICE_ID_TYPE_LIVE = "live"
    const val DEVICE_ID_TYPE_DEV = "dev"
    /**
     * Only for this type is an ID accepted from a cursor that has no type column.
     */
    private const val DEVICE_ID_TYPE_DEFAULT = DEVICE_ID_TYPE_LIVE

    fun save(applicationContext: Context, deviceId: String, type: String) {
        SharedPreferencesDeviceInfoStore(applicationContext).store(deviceId, type)
    }

    fun load(applicationContext: Context, type: String): String? {
        var deviceId: String? = SharedPreferencesDeviceInfoStore(applicationContext).load(type)

        // An empty stored value counts as missing, so the provider search runs.
        if (deviceId.isNullOrEmpty()) {
            // Nothing stored locally: ask the device ID providers of the installed packages
            val installedPackages = applicationContext.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
            // The label lets a hit in the inner provider loop end the search over all packages.
            packages@ for (packageInfo in installedPackages ?: emptyList()) {
                val providers = packageInfo?.providers
                // Packages whose signatures do not match this app's are never queried.
                if (providers != null && isSignedLikeThisApp(applicationContext, packageInfo.packageName)) {
                    for (provider in providers) {
                        val authority = provider?.authority
                        if (authority != null && authority.endsWith(".provider.deviceId", true)) {
                            val uriString = "content://${provider.authority}/$type"
                            // true once a provider returned a device ID, whether or not it was accepted
                            val found = applicationContext.contentResolver.query(Uri.parse(uriString), null, null, null, null)?.use { cursor ->
                                // A cursor without rows returns no ID.
                                if (!cursor.moveToFirst()) return@use false
                                var id: String? = null
                                cursor.getColumnIndex(DEVICE_ID_COLUMN).let { if (it >= 0) id = cursor.getString(it) }
                                var returnedType: String? = null
                                cursor.getColumnIndex(DEVICE_ID_TYPE_COLUMN).let { if (it >= 0) returnedType = cursor.getString(it) }
                                id?.let { foundId ->
                                    if (returnedType != null || type == DEVICE_ID_TYPE_DEFAULT) {
                                        // Saved under the type the provider reported, which can
                                        // differ from the requested one.
                                        save(applicationContext, foundId, returnedType ?: type)
                                        deviceId = foundId
                                    }
                                    true
                                } ?: false
                            }
                            if (found == true) break@packages
                        }
                    }
                }
            }
        }
        return deviceId
    }

    fun delete(applicationContext: Context, type: String) {
        SharedPreferencesDeviceInfoStore(applicationContext).delete(type)
    }

    /**
     * A null package name counts as not matching.
     */
    private fun isSignedLikeThisApp(applicationContext: Context, packageName: String?): Boolean {
        if (packageName == null) return false
        return applicationContext.packageManager.checkSignatures(applicationContext.packageName, packageName) ==
            PackageManager.SIGNATURE_MATCH
    }
}
