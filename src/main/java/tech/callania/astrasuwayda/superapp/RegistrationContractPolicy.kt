/*
 * Checks registration form input locally, and reads an OpenAPI JSON document to find a
 * registration endpoint and the field names its request body uses. It then builds request bodies
 * with those names. discover must return a contract before payload can be called, since payload
 * takes that contract. validation stands alone and returns an error code or null.
 */
package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Conservative validation plus an exact register/signup contract discovered in a public API spec. */
internal object RegistrationContractPolicy {
    private val safePaths = listOf("/api/v1/auth/register", "/api/v1/auth/signup")
    private val nameAliases = listOf("full_name", "name", "display_name")
    private val confirmAliases = listOf("confirm_password", "password_confirmation")

    /**
     * Checks run in order and the first one that fails gives the code. For example, a
     * three-character name with a four-character email yields EMAIL_INVALID. When every check
     * passes, the result is null.
     */
    fun validation(name: String, email: String, password: String, confirm: String): String? = when {
        name.trim().length !in 2..100 -> "NAME_REQUIRED"
        email.trim().length !in 5..254 || !email.trim().matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) -> "EMAIL_INVALID"
        password.length !in 8..128 -> "PASSWORD_LENGTH"
        password != confirm -> "PASSWORD_MISMATCH"
        else -> null
    }

    fun discover(openApiDocument: String): RegistrationContract? {
        // Any malformed or unexpected document shape yields no contract
        return runCatching {
            val root = JsonParser.parseString(openApiDocument).asJsonObject
            val paths = root.getAsJsonObject("paths") ?: return null
            // Tries the register path before signup and returns the first one that yields a
            // contract.
            safePaths.firstNotNullOfOrNull { path ->
                val post = paths.getAsJsonObject(path)?.getAsJsonObject("post") ?: return@firstNotNullOfOrNull null
                val security = post.get("security") ?: root.get("security")
                // An operation is skipped when it has a non-empty security array, either its own
                // or one inherited from the root. This leaves only endpoints that declare no
                // credentials.
                if (security?.isJsonArray == true && security.asJsonArray.size() > 0) return@firstNotNullOfOrNull null
                val schema = post.getAsJsonObject("requestBody")?.resolve(root)
                    ?.getAsJsonObject("content")?.getAsJsonObject("application/json")?.getAsJsonObject("schema")?.resolve(root)
                    ?: return@firstNotNullOfOrNull null
                val properties = schema.getAsJsonObject("properties") ?: return@firstNotNullOfOrNull null
                val required = schema.getAsJsonArray("required")?.mapNotNull { if (it.isJsonPrimitive) it.asString else null }?.toSet().orEmpty()
                // A property counts as text when its resolved schema has type string or format
                // email.
                fun JsonObject.isString(name: String) = getAsJsonObject(name)?.resolve(root)?.let {
                    it.get("type")?.asString == "string" || it.get("format")?.asString == "email"
                } == true
                val email = if (properties.isString("email")) "email" else return@firstNotNullOfOrNull null
                val password = if (properties.isString("password")) "password" else return@firstNotNullOfOrNull null
                val name = nameAliases.firstOrNull { properties.isString(it) }
                val confirm = confirmAliases.firstOrNull { properties.isString(it) }
                // The path is rejected if the schema requires a field that the payload would not
                // send. For example, required {email, password, phone} leaves phone over, so the
                // result is null.
                if ((required - setOf(email, password) - listOfNotNull(name, confirm)).isEmpty()) RegistrationContract(path, name, email, password, confirm) else null
            }
        }.getOrNull()
    }

    fun payload(contract: RegistrationContract, name: String, email: String, password: String): JsonObject = JsonObject().apply {
        addProperty(contract.emailField, email.trim())
        addProperty(contract.passwordField, password)
        contract.nameField?.let { addProperty(it, name.trim()) }
        // The confirmation field repeats the password.
        contract.confirmationField?.let { addProperty(it, password) }
    }

    private fun JsonObject.resolve(root: JsonObject): JsonObject {
        val reference = get("\$ref")?.takeIf { it.isJsonPrimitive }?.asString ?: return this
        // Only local references under components are followed. Other references return the object
        // unchanged, and so does a missing step or a target that is not an object.
        if (!reference.startsWith("#/components/")) return this
        var node: JsonElement = root
        reference.removePrefix("#/").split('/').forEach { node = node.asJsonObject.get(it) ?: return this }
        return if (node.isJsonObject) node.asJsonObject else this
    }
}
