/*
 * Holds a request status that Gson reads or writes, with each SerializedName binding a PascalCase
 * JSON key to a property.
 */
package blk.valet.model

import com.google.gson.annotations.SerializedName

data class RequestStatus(
        @SerializedName("Id") var id: Int? = null,
        @SerializedName("Name") var name: String? = null,
        @SerializedName("IsActive") var isActive: Boolean = false,
        @SerializedName("RecordVersion") var recordVersion: String? = null
)
