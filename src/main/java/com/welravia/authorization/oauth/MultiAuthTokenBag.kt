/*
 * Holds the access, refresh and identity tokens that Gson maps from AccessToken, RefreshToken and
 * IdentityToken, plus an expiry date; the secondary constructor copies these four values from an
 * OAuthToken.
 */
package com.welravia.authorization.oauth

import com.google.gson.annotations.SerializedName

import java.util.Date

data class MultiAuthTokenBag(
    @SerializedName("AccessToken")
    override val jwt: JWT,
    @SerializedName("RefreshToken")
    override val refreshToken: String? = null,
    @SerializedName("IdentityToken")
    val identityToken: String? = null,
    override val expireDate: Date?
) : AuthToken() {

    constructor(oAuthToken: OAuthToken): this(
        jwt = oAuthToken.jwt,
        refreshToken = oAuthToken.refreshToken,
        identityToken = oAuthToken.identityToken,
        expireDate = oAuthToken.expireDate
    )

    /**
     * Puts BEARER_TOKEN_TYPE and a space in front of the joined token string.
     */
    override val authorizationHeader: String get() = BEARER_TOKEN_TYPE + " " + jwt.accessToken
}
