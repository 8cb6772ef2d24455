/*
 * Gson-mapped tag record that pairs a ticket number and an active flag with creation and change
 * dates and user ids, keyed by PascalCase names.
 */
package blk.valet.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class Tag (
    @SerializedName("Id") var id: Int? = null,
    @SerializedName("TicketNumber") var ticketNumber: String? = null,
    @SerializedName("IsActive") var isActive: Boolean = false,
    @SerializedName("CreateDate") var createDate: Date? = null,
    @SerializedName("CreateUserId") var createUserId: Int? = null,
    @SerializedName("ChangeDate") var changeDate: Date? = null,
    @SerializedName("ChangeUserId") var changeUserId: Int? = null
)
