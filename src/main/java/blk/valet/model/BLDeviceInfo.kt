/*
 * Holds one nullable value read from the JSON field named value.
 */
package blk.valet.model

import com.google.gson.annotations.SerializedName

data class BLDeviceInfo(
    @SerializedName("value")
    val value: String?
)
