/*
 * Converts a MultiAuthTokenBag to and from JSON with AccessToken, RefreshToken and IdentityToken
 * fields. write emits the joined access token. read parses each field, skips unknown ones and
 * builds the bag with an expiry taken from the stored bag through the injected OAuthManager, so
 * reading needs Koin to be started.
 */
package com.welravia.authorization.oauth

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

import org.koin.core.KoinComponent
import org.koin.core.inject

class MultiAuthTokenBagTypeAdapter : TypeAdapter<MultiAuthTokenBag>(), KoinComponent {
    /**
     * Koin resolves this lazily on first use, which happens in read.
     */
    private val oAuthManager : OAuthManager by inject()

    override fun write(writer: JsonWriter, multiAuthTokenBag: MultiAuthTokenBag) {
        with(writer) {
            beginObject()
            name("AccessToken").value(multiAuthTokenBag.jwt.accessToken)
            name("RefreshToken").value(multiAuthTokenBag.refreshToken)
            name("IdentityToken").value(multiAuthTokenBag.identityToken)
            endObject()
        }
    }

    override fun read(reader: JsonReader): MultiAuthTokenBag? {
        reader.beginObject()
        var accessToken: JWT? = null
        var refreshToken: String? = null
        var identityToken: String? = null

        // The expiry comes from the stored bag because write puts none in the JSON; with no stored
        // bag, buildExpirationDate gets null, adds zero seconds and yields the current time.
        val oldTokenBag = oAuthManager.tokenStore.load()
        val expirationDate = AuthToken.buildExpirationDate(oldTokenBag?.expiresIn)

        while (reader.hasNext()) {
            val name = reader.nextName()
            // A JSON null, as write emits for a missing token, leaves the field null.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when (name) {
                "AccessToken" -> accessToken = JWT.read(reader)
                "RefreshToken" -> refreshToken = reader.nextString()
                "IdentityToken" -> identityToken = reader.nextString()
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // A missing or null AccessToken field makes read return null.
        return accessToken?.let {
            MultiAuthTokenBag(
                jwt = it,
                refreshToken = refreshToken,
                identityToken = identityToken,
                expireDate = expirationDate
            )
        }
    }
}
