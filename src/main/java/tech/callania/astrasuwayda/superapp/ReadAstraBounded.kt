package tech.callania.astrasuwayda.superapp

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads the whole stream, or returns null once it holds more than maxBytes, so an oversized body is
 * never buffered in full.
 */
fun InputStream.readAstraBounded(maxBytes: Int): ByteArray? {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) return out.toByteArray()
        if (out.size() + read > maxBytes) return null
        out.write(buffer, 0, read)
    }
}

/** The same read in function form; the JVM name keeps it apart from the extension. */
@JvmName("readAstraBoundedFrom")
fun readAstraBounded(stream: InputStream, maxBytes: Int): ByteArray? = stream.readAstraBounded(maxBytes)
