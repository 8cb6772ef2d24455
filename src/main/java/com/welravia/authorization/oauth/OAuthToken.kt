/*
 * Holds a parsed OAuth token response; Gson maps the snake_case JSON keys onto the fields, while
 * expireDate has no key of its own.
 */
package com.welravia.authorization.oauth

import com.google.gson.annotations.SerializedName
import java.util.Date

data class OAuthToken(

        @SerializedName("access_token")
        override val jwt: JWT,
        @SerializedName("refresh_token")
        override val refreshToken: String? = null,
        @SerializedName("id_token")
        val identityToken: String? = null,
        @SerializedName("token_type")
        val type: String,
        @SerializedName("expires_in")
        val expiresIn: Long? = null,
        @SerializedName("scope")
        val scope: String? = null,
        override val expireDate: Date?
) : AuthToken() {
    /**
     * Joins the token type and the access token with one space, so a type of "Bearer" yields
     * "Bearer " followed by the token.
     */
    override val authorizationHeader: String
        get() = "$type ${jwt.accessToken}"
}
