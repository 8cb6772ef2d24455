/*
 * Gson-mapped unit occupancy record pairing company family names with an apartment id and record
 * version; every property is nullable and defaults to null.
 */
package blk.valet.model

import com.google.gson.annotations.SerializedName

data class UnitOccupancy (
    @SerializedName("Id") var id: Int? = null,
    @SerializedName("CompanyFamilyName") var companyFamilyName: String? = null,
    @SerializedName("SubCompanyFamilyName") var subCompanyFamilyName: String? = null,
    @SerializedName("RecordVersion") var recordVersion: String? = null,
    @SerializedName("ApartmentId") var apartmentId: String? = null
)
