/*
 * Mutable JSON model of a property, read from the capitalised Id and Name fields.
 */
package blk.valet.model

import com.google.gson.annotations.SerializedName

data class Property(
    @SerializedName("Id")
    var id: Int? = null,
    @SerializedName("Name")
    var name: String? = null
)
