/*
 * Converts OAuthToken to and from token-response JSON for Gson. write emits the six response
 * fields, with null for absent ones, and never writes expireDate. read instead derives expireDate
 * again from expires_in through AuthToken.buildExpirationDate.
 */
package com.welravia.authorization.oauth

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.util.Date

class OAuthTokenTypeAdapter : TypeAdapter<OAuthToken>() {

    @Throws(IOException::class)
    override fun write(out: JsonWriter, value: OAuthToken) {
        out.beginObject()
        out.name("access_token").value(value.jwt.accessToken)
        out.name("refresh_token").value(value.refreshToken)
        out.name("id_token").value(value.identityToken)
        out.name("token_type").value(value.type)
        out.name("expires_in").value(value.expiresIn)
        out.name("scope").value(value.scope)
        out.endObject()
    }

    @Throws(IOException::class)
    override fun read(inn: JsonReader): OAuthToken? {
        var jwt: JWT? = null
        var refreshToken: String? = null
        var identityToken: String? = null
        var tokenType: String? = null
        // Stays 0 when expires_in is missing or null. Such a token gets expiresIn 0 rather than
        // null, and expirationDate stays null.
        var expiresIn: Long = 0
        var scope: String? = null
        var expirationDate: Date? = null

        inn.beginObject()
        while (inn.hasNext()) {
            val name = inn.nextName() ?: continue
            // A JSON null, as write emits for a missing value, leaves the field at its default.
            if (inn.peek() == JsonToken.NULL) {
                inn.nextNull()
                continue
            }
            when (name) {
                "access_token" -> jwt = JWT.read(inn)
                "refresh_token" -> refreshToken = inn.nextString()
                "expires_in" -> {
                    expiresIn = inn.nextLong()
                    // The expiration date is derived only here, so it exists only when expires_in
                    // holds a number.
                    expirationDate = AuthToken.buildExpirationDate(expiresIn)
                }
                "id_token" -> identityToken = inn.nextString()
                "token_type" -> tokenType = inn.nextString()
                "scope" -> scope = inn.nextString()
                // Unknown fields must be consumed so the reader stays on the next name
                else -> inn.skipValue()
            }
        }
        inn.endObject()
        // access_token and token_type are the only required fields. Without either one, read
        // returns null; an object holding only a refresh_token is one example.
        return if (jwt != null && tokenType != null) {
            OAuthToken(jwt, refreshToken, identityToken, tokenType, expiresIn, scope, expirationDate)
        } else {
            null
        }
    }
}
