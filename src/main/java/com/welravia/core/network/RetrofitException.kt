/*
 * Wraps a failed Retrofit call in one unchecked exception tagged with a Kind. The companion
 * factories choose the kind, and only httpError sets errorCode.
 */
package com.welravia.core.network

import java.io.IOException

class RetrofitException(
        message: String?,
        cause: Throwable?,
        val errorCode: Int?,
        val kind: Kind
) : RuntimeException(message, cause) {

    /**
     * Replacement message text. Reading it falls back to the inherited localized message when it
     * is unset.
     */
    var localizedDescription: String? = null
        get() {
            return field ?: super.getLocalizedMessage()
        }

    /**
     * Returns localizedDescription when it is set, otherwise the normal message.
     */
    override fun getLocalizedMessage(): String? {
        return localizedDescription ?: super.getLocalizedMessage()
    }

    enum class Kind {
        NETWORK,
        HTTP,
        UNEXPECTED
    }

    companion object {

        fun httpError(message: String?, cause: Throwable?, errorCode: Int?): RetrofitException {
            return RetrofitException(message, cause, errorCode, Kind.HTTP)
        }

        fun networkError(exception: IOException): RetrofitException {
            return RetrofitException(exception.message, exception, null, Kind.NETWORK)
        }

        fun unexpectedError(exception: Throwable): RetrofitException {
            return RetrofitException(exception.message, exception, null, Kind.UNEXPECTED)
        }
    }
}
