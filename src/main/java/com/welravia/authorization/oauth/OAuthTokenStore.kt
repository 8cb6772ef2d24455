package com.welravia.authorization.oauth

import android.content.Context
import androidx.core.content.edit
import java.util.Date

class OAuthTokenStore(appContext: Context) : AuthStore<OAuthToken>(appContext) {

    @Synchronized
    override fun load(): OAuthToken? {
        // Any of the four required keys missing returns null, so a partial token is never built.
        val headerValue = prefs.getString("jwt_header_pref", null) ?: return null
        val payloadValue = prefs.getString("jwt_payload_pref", null) ?: return null
        val signatureValue = prefs.getString("jwt_signature_pref", null) ?: return null
        val tokenType = prefs.getString("type_pref", null) ?: return null

        val expireIn = prefs.getString("expires_in_pref", null)
        // Throws NumberFormatException if the stored text is not a whole number.
        val expireInLong = expireIn?.toLong()

        val refreshTokenValue = prefs.getString("refresh_token_pref", null)
        val scopeValue = prefs.getString("scope_pref", null)
        val identityTokenValue = prefs.getString("identity_token_pref", null)
        // A missing expiration falls back to 0, giving an epoch Date rather than a null
        // expireDate.
        val expiration = prefs.getLong("expiration_pref", 0)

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
        // Commits synchronously so a load right after store sees every key.
        prefs.edit(commit = true) {
            putString("jwt_header_pref", storeItem.jwt.header)
            putString("jwt_payload_pref", storeItem.jwt.payload)
            putString("jwt_signature_pref", storeItem.jwt.signature)
            putString("type_pref", storeItem.type)
            putString("expires_in_pref", storeItem.expiresIn?.toString())
            putString("refresh_token_pref", storeItem.refreshToken)
            putString("scope_pref", storeItem.scope)
            putString("identity_token_pref", storeItem.identityToken)
            // A null expireDate writes nothing, leaving any earlier stored expiration in place.
            storeItem.expireDate?.let {
                putLong("expiration_pref", it.time)
            }
        }
    }

    @Synchronized
    override fun delete() {
        prefs.edit(commit = true) {
            remove("jwt_header_pref")
            remove("jwt_payload_pref")
            remove("jwt_signature_pref")
            remove("type_pref")
            remove("expires_in_pref")
            remove("refresh_token_pref")
            remove("scope_pref")
            remove("identity_token_pref")
            remove("expiration_pref")
        }
    }
}
