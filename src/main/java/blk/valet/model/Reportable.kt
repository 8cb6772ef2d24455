/*
 * Declares shared key names for error reports and the contract for objects that add their own
 * details to a report event.
 */
package blk.valet.model

import io.sentry.event.EventBuilder

const val ERROR_MESSAGE_REPORT_KEY = "Error Message"
const val METHOD_REPORT_KEY = "Method"
const val URL_REPORT_KEY = "Url"
const val CODE_REPORT_KEY = "Code"

interface Reportable {
    fun report(eventBuilder: EventBuilder)
}
