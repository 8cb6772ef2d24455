/*
 * Saves an OAuthToken as separate preference entries and rebuilds it on demand. store writes the
 * fields, load reads them back, and delete removes the same keys. The JWT is kept as its header,
 * payload and signature and is put back together through the JWT constructor. Calls on one
 * instance run one at a time.
 */
package com.welravia.authorization.oauth

import android.content.Context
import androidx.core.content.edit
import java.util.Date

class OAuthTokenStore(appContext: Context) : AuthStore<OAuthToken>(appContext) {

    @Synchronized
    override fun load(): OAuthToken? {
        // If any JWT part or the token type is missing, there is no usable token, so load returns
        // null rather than a partial token.
        val headerValue = prefs.getString(JWT_HEADER_PREF, null) ?: return null
        val payloadValue = prefs.getString(JWT_PAYLOAD_PREF, null) ?: return null
        val signatureValue = prefs.getString(JWT_SIGNATURE_PREF, null) ?: return null
        val tokenType = prefs.getString(TOKEN_TYPE_PREF, null) ?: return null

        // expiresIn is kept as a decimal string, so a stored "3600" parses back to 3600L, and a
        // missing entry stays null.
        val expireIn = prefs.getString(EXPIRES_IN_PREF, null)
        val expireInLong = expireIn?.toLong()

        val refreshTokenValue = prefs.getString(REFRESH_TOKEN_PREF, null)
        val scopeValue = prefs.getString(SCOPE_PREF, null)
        val identityTokenValue = prefs.getString(IDENTITY_TOKEN_PREF, null)
        // With no stored expiration this falls back to 0, so expireDate becomes Date(0), the
        // epoch, rather than null.
        val expiration = prefs.getLong(EXPIRATION_PREF, 0)

        return OAuthToken(
                jwt = JWT(headerValue, payloadValue, signatureValue),
                refreshToken = refreshTokenValue,
                type = tokenType,
                expiresIn = expireInLong,
                identityToken = identityTokenValue,
                scope = scopeValue,
                expireDate = Date(expiration)
        )
    }

    @Synchronized
    override fun store(storeItem: OAuthToken) {
        // With commit = true the values are written before store returns. A null string removes
        // its key, which clears a value left by an earlier token.
        prefs.edit(commit = true) {
            putString(JWT_HEADER_PREF, storeItem.jwt.header)
            putString(JWT_PAYLOAD_PREF, storeItem.jwt.payload)
            putString(JWT_SIGNATURE_PREF, storeItem.jwt.signature)
            putString(TOKEN_TYPE_PREF, storeItem.type)
            putString(EXPIRES_IN_PREF, storeItem.expiresIn?.toString())
            putString(REFRESH_TOKEN_PREF, storeItem.refreshToken)
            putString(SCOPE_PREF, storeItem.scope)
            putString(IDENTITY_TOKEN_PREF, storeItem.identityToken)
            // The expiration is written only when the token has one.
            storeItem.expireDate?.let {
                putLong(EXPIRATION_PREF, it.time)
            }
        }
    }

    @Synchronized
    override fun delete() {
        prefs.edit(commit = true) {
            remove(JWT_HEADER_PREF)
            remove(JWT_PAYLOAD_PREF)
            remove(JWT_SIGNATURE_PREF)
            remove(TOKEN_TYPE_PREF)
            remove(EXPIRES_IN_PREF)
            remove(REFRESH_TOKEN_PREF)
            remove(SCOPE_PREF)
            remove(IDENTITY_TOKEN_PREF)
            remove(EXPIRATION_PREF)
        }
    }
}
