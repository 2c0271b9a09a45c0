/*
 * Holds a name and optional email together with the whole raw Gson JsonObject.
 */
package tech.callania.astrasuwayda.r9

import com.google.gson.JsonObject

data class R9Identity(val name: String, val email: String?, val raw: JsonObject)
