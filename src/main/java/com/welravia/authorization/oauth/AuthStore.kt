package com.welravia.authorization.oauth

import android.content.Context
import android.content.SharedPreferences

abstract class AuthStore<T>(appContext: Context) {
    /**
     * Every subclass shares this one private preferences file, so their keys must not collide.
     */
    val prefs: SharedPreferences = appContext.getSharedPreferences(AUTH_STORAGE_NAME, Context.MODE_PRIVATE)

    abstract fun load(): T?
    abstract fun store(storeItem: T)
    abstract fun delete()
}
