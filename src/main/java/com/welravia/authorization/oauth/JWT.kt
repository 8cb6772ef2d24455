/*
 * Holds an access token split into its three dot-separated parts, read from a JSON string by Gson,
 * and can join them again or decode the payload.
 */
package com.welravia.authorization.oauth

import android.util.Base64
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

data class JWT(val header: String, val payload: String, val signature: String) {
    companion object {
        fun read(jsonReader: JsonReader): JWT? {
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull()
                return null
            }
            // For "a.b.c" the parts are header a, payload b and signature c; fewer than three
            // parts makes the indexing throw, and any parts past the third are dropped.
            val accessToken = jsonReader.nextString()
            val jwtComponents = accessToken.split(".")
            return JWT(jwtComponents[0], jwtComponents[1], jwtComponents[2])
        }
    }

    /**
     * Joining with dots gives back the string read by read when that string had exactly three
     * parts.
     */
    val accessToken get() = "$header.$payload.$signature"

    /**
     * The payload's JSON text; the parts of a JWT are base64url-encoded.
     */
    val payloadJson get() = String(Base64.decode(payload, Base64.URL_SAFE), Charsets.UTF_8)
}
