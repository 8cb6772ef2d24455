package blk.valet.network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * An OData list body: the page's items, read into T by the caller, and the next page's link.
 */
class ODataList<T>(
    @SerializedName("value")
    val list: JsonElement,
    @SerializedName("@odata.nextLink")
    val nextLink: String?
)
