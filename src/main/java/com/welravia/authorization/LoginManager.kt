package com.welravia.authorization

import com.welravia.authorization.oauth.AuthToken
import io.reactivex.Single

interface LoginManager {
    val authorizationToken: String?
    val scopeString: String

    /**
     * Creates a new token for the current user.
     */
    fun relogin(): Single<out AuthToken>

    fun reloginCurrentSubuser(): Single<AuthToken>
    /**
     * Handlers call this after a rejected refresh grant or an HTTP login error.
     */
    fun logout()
}
