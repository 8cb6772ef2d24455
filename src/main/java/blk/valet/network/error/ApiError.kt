/*
 * Models an error body sent by the server, read by Gson through the serialized names. It acts as a
 * throwable that carries a readable message and as a source of Sentry event extras.
 */
package blk.valet.network.error

import blk.valet.R
import blk.valet.core.utils.getString
import blk.valet.model.Reportable
import com.welravia.authorization.LocalizedThrowable
import com.google.gson.annotations.SerializedName
import io.sentry.event.EventBuilder

data class ApiError(
    @SerializedName("statusCode")
    val statusCode: Int?,
    @SerializedName("message")
    val errorMessage: String?,
    @SerializedName("error")
    val error: BLServerInternalError?
) : LocalizedThrowable(), Reportable {

    /**
     * Prefers the nested server error message, then the top-level message, then a generic
     * localized text.
     */
    override val localizedDescription: String
        get() = error?.message ?: errorMessage ?: getString(R.string.error_unknown)

    /**
     * Attaches all four values, including the nested message and code, as extras keyed by their
     * field path.
     */
    override fun report(eventBuilder: EventBuilder) {
        eventBuilder.withExtra("ApiError.StatusCode", statusCode)
            .withExtra("ApiError.Message", errorMessage)
            .withExtra("ApiError.ServerInternalError.Message", error?.message)
            .withExtra("ApiError.ServerInternalError.Code", error?.code)
    }
}
