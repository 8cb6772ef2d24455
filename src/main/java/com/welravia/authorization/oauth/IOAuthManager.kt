/*
 * Describes a manager holding a main user's token and a sub-user's token, which gets tokens by
 * password, access code or user id, re-authenticates either user and logs either out.
 */
package com.welravia.authorization.oauth

import io.reactivex.Single

interface IOAuthManager {
    val mainAccessToken: AuthToken?
    val subUserAccessToken: AuthToken?
    val authorizationHeader: String

    fun requestAccessToken(username: String, password: String): Single<AuthToken>
    fun logout()
    fun logoutSubuser()
    fun authenticateMainUser(): AuthToken?
    fun authenticateSubUser(): AuthToken?
    fun requestAccessTokenForCode(accessCode: String, redirectUrl: String): Single<AuthToken>
    fun requestAccessTokenForUser(userId: String): Single<AuthToken>
}
