@file:JvmName("BLAuthApiServiceKt")

package com.welravia.authorization.multilogin

const val MULTILOGINAUTH = "MultiLoginAuth"

internal const val PATH_KEY = "key"

internal const val MULTILOGINAUTH_PATH_TOKENS_FOR_USER = "$MULTILOGINAUTH/v1/GetTokensForUser(userId={$PATH_KEY})"
