/*
 * Holds one valet request as mapped from JSON by Gson, with each property bound to a capitalized
 * key through @SerializedName. Every property is nullable and defaults to null, so a key absent
 * from the payload leaves that field null. The class also implements Reportable, copying its
 * scalar fields onto a Sentry EventBuilder as extras.
 */
package blk.valet.model

import blk.valet.core.utils.format

import com.google.gson.annotations.SerializedName

import io.sentry.event.EventBuilder

import java.util.Date

/**
 * Scalar ids such as vehicleId sit beside matching nested objects such as vehicle, and nothing
 * here keeps the two in step. Because the properties are var, equals and hashCode results change
 * whenever a field is reassigned.
 */
data class ValetRequest(
    @SerializedName("Id")
    var id: Int? = null,
    @SerializedName("PropertyId")
    var propertyId: Int? = null,
    @SerializedName("VehicleId")
    var vehicleId: Int? = null,
    @SerializedName("GuestTicketNumber")
    var guestTicketNumber: String? = null,
    @SerializedName("Comments")
    var comments: String? = null,
    @SerializedName("StatusId")
    var statusId: Int? = null,
    @SerializedName("ContactName")
    var contactName: String? = null,
    @SerializedName("ContactPhone")
    var contactPhone: String? = null,
    @SerializedName("ContactEmail")
    var contactEmail: String? = null,
    @SerializedName("RequestUserId")
    var requestUserId: Int? = null,
    @SerializedName("RequestDate")
    var requestDate: Date? = null,
    @SerializedName("CreateUserId")
    var createUserId: Int? = null,
    @SerializedName("CreateDate")
    var createDate: Date? = null,
    @SerializedName("ChangeUserId")
    var changeUserId: Int? = null,
    @SerializedName("ChangeDate")
    var changeDate: Date? = null,
    @SerializedName("RequestUnitId")
    var requestUnitId: Int? = null,
    @SerializedName("AcceptDate")
    var acceptDate: Date? = null,
    @SerializedName("CloseDate")
    var closeDate: Date? = null,
    @SerializedName("Property")
    var property: Property? = null,
    @SerializedName("Status")
    var status: RequestStatus? = null,
    @SerializedName("Vehicle")
    var vehicle: Vehicle? = null,
    @SerializedName("RequestUser")
    var requestUser: User? = null,
    @SerializedName("CreateUser")
    var createUser: User? = null,
    @SerializedName("ChangeUser")
    var changeUser: User? = null,
    @SerializedName("RequestUnit")
    var requestUnit: UnitOccupancy? = null
) : Reportable {
    // Only the id, text and date fields become extras. The nested Property, RequestStatus,
    // Vehicle, User and UnitOccupancy objects are left out of the report.
    override fun report(eventBuilder: EventBuilder) {
        // The passed-in builder is mutated in place, and the returned builder is discarded. Extra
        // keys repeat the JSON names, so renaming a key means editing both places. The safe call
        // on each date means format runs only on a non-null Date.
        eventBuilder
            .withExtra("Id", id)
            .withExtra("PropertyId", propertyId)
            .withExtra("VehicleId", vehicleId)
            .withExtra("GuestTicketNumber", guestTicketNumber)
            .withExtra("Comments", comments)
            .withExtra("StatusId", statusId)
            .withExtra("ContactName", contactName)
            .withExtra("ContactPhone", contactPhone)
            .withExtra("ContactEmail", contactEmail)
            .withExtra("RequestUserId", requestUserId)
            .withExtra("RequestDate", requestDate?.format())
            .withExtra("CreateUserId", createUserId)
            .withExtra("CreateDate", createDate?.format())
            .withExtra("ChangeUserId", changeUserId)
            .withExtra("ChangeDate", changeDate?.format())
            .withExtra("RequestUnitId", requestUnitId)
            .withExtra("AcceptDate", acceptDate?.format())
            .withExtra("CloseDate", closeDate?.format())
    }
}
