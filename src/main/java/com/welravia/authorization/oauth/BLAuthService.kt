/*
 * Declares a form-encoded POST to connect/token that sends the given fields, with the caller's
 * value under HEADER_AUTHORIZATION, and parses the JSON reply into an OAuthToken.
 */
package com.welravia.authorization.oauth

import io.reactivex.Single

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface BLAuthService {

    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("connect/token")
    fun requestAccessToken(@Header(HEADER_AUTHORIZATION) authHeader: String, @FieldMap params: Map<String, String>): Single<OAuthToken>
}
