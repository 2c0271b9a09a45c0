/*
 * Registration body; Gson writes fullName under the key full_name.
 */
package tech.callania.astrasuwayda.r9

import com.google.gson.annotations.SerializedName

data class EmailRegisterBody(
    val email: String,
    @SerializedName("full_name") val fullName: String,
    val password: String,
)
