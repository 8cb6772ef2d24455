/*
 * Holds the nested message and code of a server error body.
 */
package blk.valet.network.error

import com.google.gson.annotations.SerializedName

data class BLServerInternalError(
    @SerializedName("message")
    val message: String?,
    @SerializedName("code")
    val code: String?
)
