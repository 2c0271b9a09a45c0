/*
 * Exception carrying only a message; unlike R9HttpException it has no status field.
 */
package tech.callania.astrasuwayda.r9

class R9ProtocolException(message: String) : Exception(message)
