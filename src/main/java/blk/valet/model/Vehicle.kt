/*
 * Holds one vehicle record that Gson reads from or writes to JSON, with each property tied to a
 * PascalCase key by @SerializedName. Nested Tag and State objects map the same way, beside plain
 * tagId and stateId numbers.
 */
package blk.valet.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Every parameter has a default, so Kotlin also gives a no-argument constructor that Gson can
 * call. A key missing from the JSON then keeps its default: null, or false for isActive, so a
 * missing IsActive looks the same as an explicit false.
 */
data class Vehicle (
    @SerializedName("TagId")
    var tagId: Int? = null,

    @SerializedName("Id")
    var id: Int? = null,

    @SerializedName("PropertyId")
    var propertyId: Int? = null,

    @SerializedName("UnitOccupancyId")
    var unitOccupancyId: Int? = null,

    @SerializedName("Color")
    var color: Int? = null,

    @SerializedName("ColorText")
    var colorText: String? = null,

    @SerializedName("Year")
    var year: Int? = null,

    @SerializedName("Make")
    var make: String? = null,

    @SerializedName("Model")
    var model: String? = null,

    @SerializedName("LicensePlateNumber")
    var licensePlateNumber: String? = null,

    @SerializedName("LicenseState")
    var licenseState: String? = null,

    @SerializedName("Location")
    var location: String? = null,

    @SerializedName("Comment")
    var comment: String? = null,

    @SerializedName("IsActive")
    var isActive: Boolean = false,

    @SerializedName("CreateDate")
    var createDate: Date? = null,

    @SerializedName("CreateUserId")
    var createUserId: Int? = null,

    @SerializedName("ChangeDate")
    var changeDate: Date? = null,

    @SerializedName("StateId")
    var stateId: Int? = null,

    @SerializedName("Tag")
    var tag: Tag? = null,

    @SerializedName("State")
    var state: State? = null
)
