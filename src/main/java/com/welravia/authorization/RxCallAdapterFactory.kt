/*
 * Generic entry point that wraps a LocalizedThrowable subclass in
 * RxErrorHandlingCallAdapterFactory for Retrofit.
 */
package com.welravia.authorization

import retrofit2.CallAdapter

object RxCallAdapterFactory {
    fun<T : LocalizedThrowable> getCallAdapterFactory(
        errorType: Class<T>
    ): CallAdapter.Factory = RxErrorHandlingCallAdapterFactory(errorType)
}
