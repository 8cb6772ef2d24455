/*
 * Provides a base for token stores that share one private SharedPreferences file, along with the
 * key names that tokens are kept under. Subclasses read, write and clear their own keys through
 * load, store and delete.
 */
package com.welravia.authorization.oauth

import android.content.Context
import android.content.SharedPreferences

internal const val AUTH_STORAGE_NAME = "auth_storage"
internal const val MULTIAUTH_JWT_HEADER_PREF = "multiauth_jwt_header_pref"
internal const val MULTIAUTH_JWT_PAYLOAD_PREF = "multiauth_jwt_payload_pref"
internal const val MULTIAUTH_JWT_SIGNATURE_PREF = "multiauth_jwt_signature_pref"
internal const val MULTIAUTH_REFRESH_TOKEN_PREF = "multiauth_refresh_token_pref"
internal const val MULTIAUTH_IDENTITY_TOKEN_PREF = "multiauth_identity_token_pref"
internal const val MULTIAUTH_ACCESS_TOKEN_EXPIRATION_PREF = "multiauth_access_token_expiration_pref"

/**
 * These unprefixed keys sit in the same file as the MULTIAUTH ones, and
 * MultiAuthTokenBagStore.delete removes only MULTIAUTH keys, so these survive it.
 */
internal const val JWT_HEADER_PREF = "jwt_header_pref"
internal const val JWT_PAYLOAD_PREF = "jwt_payload_pref"
internal const val JWT_SIGNATURE_PREF = "jwt_signature_pref"
internal const val REFRESH_TOKEN_PREF = "refresh_token_pref"
internal const val EXPIRATION_PREF = "expiration_pref"
internal const val SCOPE_PREF = "scope_pref"
internal const val TOKEN_TYPE_PREF = "type_pref"
internal const val EXPIRES_IN_PREF = "expires_in_pref"
internal const val IDENTITY_TOKEN_PREF = "identity_token_pref"

abstract class AuthStore<T>(appContext: Context) {
    /**
     * Each subclass instance opens the same "auth_storage" file, so stores see each other's data
     * and their key names must not collide.
     */
    val prefs: SharedPreferences = appContext.getSharedPreferences(AUTH_STORAGE_NAME, Context.MODE_PRIVATE)

    abstract fun load(): T?
    abstract fun store(storeItem: T)
    abstract fun delete()
}
