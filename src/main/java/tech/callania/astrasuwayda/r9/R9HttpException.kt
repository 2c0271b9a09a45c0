/*
 * Exception that keeps a numeric status alongside its message, so callers can branch on it.
 */
package tech.callania.astrasuwayda.r9

class R9HttpException(val status: Int, message: String) : Exception(message)
