/*
 * Gson-mapped state record in which SerializedName binds PascalCase JSON keys and every field
 * defaults to null.
 */
package blk.valet.model

import com.google.gson.annotations.SerializedName

data class State (
    @SerializedName("Id") var id: Int? = null,
    @SerializedName("Name") var name: String? = null,
    @SerializedName("Code") var code: String? = null,
    @SerializedName("CountryCode") var countryCode: String? = null
)
