/*
 * Holds the header names, the query parameter name and the time offset that the request handlers
 * share.
 */
package blk.valet.network.retrofit

internal const val HEADER_SECURITY_ACCESS_TOKEN_KEY = "BL.APISecurityAccessToken"

const val HEADER_AUTHORIZATION = "Authorization"

internal const val HEADER_ACCEPT = "Accept"

internal const val HEADER_ACCEPT_JSON = "application/json"

internal const val QUERY_PARAMETER_DEVICE = "device-id"
/**
 * Subtracted from the current Unix seconds to build the security header value.
 */
internal const val TIMESTAMP_20010101 = 978307200
