/*
 * Singleton that lazily fetches the Android Context from Koin on first access.
 */
package com.welravia.authorization

import android.content.Context
import org.koin.core.KoinComponent
import org.koin.core.inject

internal object ContextProvider : KoinComponent {
    val context: Context by inject()
}
