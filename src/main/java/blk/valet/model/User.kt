/*
 * The user's names, read from the JSON keys FirstName and LastName; both are optional.
 */
package blk.valet.model

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("FirstName")
    var firstName: String? = null,
    @SerializedName("LastName")
    var lastName: String? = null
)
