@file:JvmName("ClientKt")

package blk.valet.network

import android.util.Base64

import com.welravia.authorization.oauth.AuthToken

import kotlin.text.Charsets

import org.json.JSONObject

internal const val CAR_VALET_TYPE = 14840
internal const val PARKING_ATTENDANT_TYPE = 14430

/**
 * Any decode or parse failure, including a null jwt, yields null.
 */
fun AuthToken.getUserType(): Int? {
    return try {
        val payload = Base64.decode(jwt?.payload, Base64.URL_SAFE)
            .toString(Charsets.UTF_8)
        val jwtJson = JSONObject(payload)

        // "user_type" holds an escaped JSON object
        val userTypeString = jwtJson.getString("user_type")
        // Removes every backslash, including any inside the nested values.
        val userTypeJson = userTypeString.replace("\\", "")

        JSONObject(userTypeJson).getInt("id")
    } catch (exception: Exception) {
        null
    }
}
