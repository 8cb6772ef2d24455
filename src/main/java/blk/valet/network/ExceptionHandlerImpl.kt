/*
 * Handles failed network calls. Each one passed to handleException is logged as a warning. Those
 * passed for tracking become a Sentry error event carrying the method, URL, response code and
 * message. A request body, if present, is parsed back into a reportable type chosen by its path,
 * and that body and any reportable cause add their details before the event is captured.
 */
package blk.valet.network

import android.util.Log
import blk.valet.core.utils.parseReportable
import blk.valet.model.BLDeviceRequestBody
import blk.valet.model.CODE_REPORT_KEY
import blk.valet.model.ERROR_MESSAGE_REPORT_KEY
import blk.valet.model.METHOD_REPORT_KEY
import blk.valet.model.Reportable
import blk.valet.model.URL_REPORT_KEY
import blk.valet.model.ValetRequest
import com.welravia.authorization.ExceptionHandler
import com.welravia.core.network.RetrofitException
import io.sentry.Sentry
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import okhttp3.Request

class ExceptionHandlerImpl : ExceptionHandler {

    override fun handleException(exception: RetrofitException) {
        Log.w(ExceptionHandlerImpl::class.java.simpleName, "${exception.kind} ${exception.errorCode}: ${exception.localizedDescription}")
    }

    override fun reportExceptionToTracking(request: Request, responseCode: Int?, exception: RetrofitException) {
        val eventBuilder = EventBuilder()
            .withMessage(exception.message)
            .withLevel(Event.Level.ERROR)
            .withExtra(METHOD_REPORT_KEY, request.method())
            .withExtra(URL_REPORT_KEY, request.url().toString())
            .withExtra(CODE_REPORT_KEY, responseCode)
            .withExtra(ERROR_MESSAGE_REPORT_KEY, exception.localizedDescription)
        // A null result from parseReportable skips the body's details.
        request.body()?.let {
            // Device registration sends a device body; the valet endpoints send a ValetRequest.
            if (request.url().encodedPath().contains("/Devices/")) {
                parseReportable<BLDeviceRequestBody>(it, ApiService.gson)
            } else {
                parseReportable<ValetRequest>(it, ApiService.gson)
            }
        }?.report(eventBuilder)
        (exception.cause as? Reportable)?.report(eventBuilder)
        // A cause that is not Reportable adds nothing, and the event is captured either way.
        Sentry.capture(eventBuilder)
    }
}
