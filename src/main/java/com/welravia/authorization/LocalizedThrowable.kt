package com.welravia.authorization

/**
 * Throwable that carries a localized, user-facing description of the error.
 */
abstract class LocalizedThrowable : Throwable() {
    /**
     * This is nullable, so callers need their own fallback text.
     */
    abstract val localizedDescription: String?
}
