/*
 * Persists one MultiAuthTokenBag in the shared auth preferences under MULTIAUTH keys, with the
 * token's three parts kept separately and the expiry kept as epoch milliseconds. load rebuilds the
 * bag, store overwrites the keys and delete clears them. All three are synchronized on the
 * instance, so their calls do not interleave.
 */
package com.welravia.authorization.oauth

import android.content.Context

import java.util.Date

class MultiAuthTokenBagStore(appContext: Context) : AuthStore<MultiAuthTokenBag>(appContext) {

    @Synchronized
    override fun load(): MultiAuthTokenBag? {
        // If any token part is missing, no usable token is stored, so load returns null rather
        // than a partial JWT.
        val jwtHeader = prefs.getString(MULTIAUTH_JWT_HEADER_PREF, null) ?: return null
        val jwtPayload = prefs.getString(MULTIAUTH_JWT_PAYLOAD_PREF, null) ?: return null
        val jwtSignature = prefs.getString(MULTIAUTH_JWT_SIGNATURE_PREF, null) ?: return null
        val refreshToken = prefs.getString(MULTIAUTH_REFRESH_TOKEN_PREF, null)
        val identityToken = prefs.getString(MULTIAUTH_IDENTITY_TOKEN_PREF, null)
        // A missing expiry reads as 0, giving Date(0) at the epoch, which isExpired reports as
        // expired.
        val expirationDate = Date(prefs.getLong(MULTIAUTH_ACCESS_TOKEN_EXPIRATION_PREF, 0))

        return MultiAuthTokenBag(
            jwt = JWT(
                header = jwtHeader,
                payload = jwtPayload,
                signature = jwtSignature
            ),
            refreshToken = refreshToken,
            identityToken = identityToken,
            expireDate = expirationDate
        )
    }

    @Synchronized
    override fun store(storeItem: MultiAuthTokenBag) {
        val editor = prefs.edit()
        editor.putString(MULTIAUTH_JWT_HEADER_PREF, storeItem.jwt.header)
        editor.putString(MULTIAUTH_JWT_PAYLOAD_PREF, storeItem.jwt.payload)
        editor.putString(MULTIAUTH_JWT_SIGNATURE_PREF, storeItem.jwt.signature)
        // A null refresh or identity token passed to putString removes that key, so load reads it
        // back as null.
        editor.putString(MULTIAUTH_REFRESH_TOKEN_PREF, storeItem.refreshToken)
        editor.putString(MULTIAUTH_IDENTITY_TOKEN_PREF, storeItem.identityToken)

        val expirationDate = storeItem.expireDate
        // A null expiry leaves any previously stored expiry in place.
        if (expirationDate != null) {
            editor.putLong(MULTIAUTH_ACCESS_TOKEN_EXPIRATION_PREF, expirationDate.time)
        }

        // commit writes to disk before returning, so a load that follows sees the new values.
        editor.commit()
    }

    @Synchronized
    override fun delete() {
        val editor = prefs.edit()
        editor.remove(MULTIAUTH_JWT_HEADER_PREF)
        editor.remove(MULTIAUTH_JWT_PAYLOAD_PREF)
        editor.remove(MULTIAUTH_JWT_SIGNATURE_PREF)
        editor.remove(MULTIAUTH_REFRESH_TOKEN_PREF)
        editor.remove(MULTIAUTH_IDENTITY_TOKEN_PREF)
        editor.remove(MULTIAUTH_ACCESS_TOKEN_EXPIRATION_PREF)
        editor.commit()
    }
}
