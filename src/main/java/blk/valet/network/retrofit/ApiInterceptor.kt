package blk.valet.network.retrofit

private const val HEADER_SECURITY_ACCESS_TOKEN_KEY = "BL.APISecurityAccessToken"

const val HEADER_AUTHORIZATION = "Authorization"

private const val HEADER_ACCEPT = "Accept"

private const val HEADER_ACCEPT_JSON = "application/json"

private const val QUERY_PARAMETER_DEVICE = "device-id"
/**
 * Unix seconds subtracted from the current time. At Unix time 978307260 the header value is "60".
 */
private const val TIMESTAMP_20010101 = 978307200
