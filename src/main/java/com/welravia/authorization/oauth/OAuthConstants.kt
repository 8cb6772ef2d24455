/*
 * Form field names and values for token requests, and the authorization header name with its two
 * token-type prefixes.
 */
package com.welravia.authorization.oauth

const val USERNAME_KEY = "username"
const val PASSWORD_KEY = "password"
/**
 * Form field name; GRANT_RESOURCE_OWNER, GRANT_REFRESH_TOKEN and GRANT_AUTHORIZATION_CODE are its
 * values.
 */
const val GRANT_TYPE = "grant_type"
const val GRANT_RESOURCE_OWNER = "password"
const val GRANT_REFRESH_TOKEN = "refresh_token"
/**
 * The field name for the refresh token; it has the same text as GRANT_REFRESH_TOKEN but a
 * different role.
 */
const val REFRESH_TOKEN = "refresh_token"
const val SCOPE_KEY = "scope"
const val MLA_CLIENT_ID = "api-multi-login"
const val CLIENT_ID_KEY = "client_id"
const val GRANT_AUTHORIZATION_CODE = "authorization_code"

const val HEADER_AUTHORIZATION = "Authorization"
const val BEARER_TOKEN_TYPE = "Bearer"
const val BASIC_TOKEN_TYPE = "Basic"
