/*
 * Holds a registration path and field names; name and confirmation may be absent.
 */
package tech.callania.astrasuwayda.superapp

internal data class RegistrationContract(val path: String, val nameField: String?, val emailField: String, val passwordField: String, val confirmationField: String?)
