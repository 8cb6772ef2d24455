/*
 * The error body from the token endpoint; its description becomes the RetrofitException's
 * localizedDescription.
 */
package com.welravia.authorization.oauth

import com.google.gson.annotations.SerializedName
import com.welravia.authorization.LocalizedThrowable

/**
 * The token endpoint's error body.
 */
data class OAuthError(
    @SerializedName("error")
    val error: String?,
    @SerializedName("error_description")
    val errorDescription: String?
) : LocalizedThrowable() {

    override val localizedDescription: String?
        get() = errorDescription

    /**
     * Known values of error.
     */
    enum class ErrorType(val errorCode: String) {
        INVALID_GRANT("invalid_grant")
    }
}
