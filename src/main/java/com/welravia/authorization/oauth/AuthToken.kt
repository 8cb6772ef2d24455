package com.welravia.authorization.oauth

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

abstract class AuthToken {
    abstract val jwt : JWT
    abstract val refreshToken : String?
    abstract val expireDate : Date?
    abstract val authorizationHeader : String

    /**
     * Null when no expiry date is known; otherwise true once that date has passed.
     */
    fun isExpired() : Boolean? = expireDate?.before(Date())

    companion object {
        fun buildExpirationDate(expiresIn: Long?) : Date {
            // Compute when the received token will expire: "now" in UTC
            // plus the expiresIn duration, a number of seconds.
            val expirationDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // A null expiresIn gives now; 3600 gives one hour ahead.
            expirationDate.add(Calendar.SECOND, expiresIn?.toInt() ?: 0)
            return expirationDate.time
        }
    }
}
