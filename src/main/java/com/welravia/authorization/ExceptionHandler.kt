package com.welravia.authorization

import com.welravia.core.network.RetrofitException
import okhttp3.Request
import java.io.IOException

/**
 * reportExceptionToTracking may throw IOException, so callers must handle it.
 */
interface ExceptionHandler {
    /** Handle the exception */
    fun handleException(exception: RetrofitException)

    /** For any errors that are unexpected and worth logging, report them to tracking in here. */
    @Throws(IOException::class)
    fun reportExceptionToTracking(request: Request, responseCode: Int?, exception: RetrofitException)
}
