/*
 * Request body carrying a user agent and a name, which it also attaches as extras to an error
 * report event when reported.
 */
package blk.valet.model

import com.google.gson.annotations.SerializedName

import io.sentry.event.EventBuilder

data class BLDeviceRequestBody(
    @SerializedName("userAgent")
    val userAgent: String?,
    @SerializedName("name")
    val name: String?
): Reportable {
    override fun report(eventBuilder: EventBuilder) {
        eventBuilder.withExtra("userAgent", userAgent)
            .withExtra("name", name)
    }
}
