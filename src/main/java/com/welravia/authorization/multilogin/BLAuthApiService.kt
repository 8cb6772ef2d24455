/*
 * Declares a Retrofit GET that returns a MultiAuthTokenBag for one user, with the user id filling
 * the path placeholder and the query map empty by default.
 */
package com.welravia.authorization.multilogin

import com.welravia.authorization.oauth.MultiAuthTokenBag

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.QueryMap

const val MULTILOGINAUTH = "MultiLoginAuth"

internal const val PATH_KEY = "key"

internal const val MULTILOGINAUTH_PATH_TOKENS_FOR_USER = "$MULTILOGINAUTH/v1/GetTokensForUser(userId={$PATH_KEY})"

interface BLAuthApiService {

    @GET(MULTILOGINAUTH_PATH_TOKENS_FOR_USER)
    fun getTokensForUser(@Path(PATH_KEY) userId: String, @QueryMap options: Map<String, String> = mapOf()) : Single<MultiAuthTokenBag>
}
