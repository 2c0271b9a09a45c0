package tech.callania.astrasuwayda.superapp

/** Outcome of a mobility call: a value, or an HTTP status with an error code. */
sealed class R79Result<out T> {
    data class Ok<T>(val value: T) : R79Result<T>()
    /**
     * Typed as R79Result<Nothing>, so with out T one Error fits any R79Result<T>.
     */
    data class Error(val httpStatus: Int, val code: String) : R79Result<Nothing>() {
        /** What a screen shows for the error: its code. */
        val message: String get() = code
    }
}
