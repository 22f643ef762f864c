/*
 * Reads a stream into memory in 8192-byte chunks and throws as soon as the running total would
 * pass the caller's byte cap.
 */
package com.google.mediapipe.examples.poselandmarker

import java.io.ByteArrayOutputStream
import java.io.InputStream

// Reads the whole stream, failing once more than [limit] bytes arrive.
fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before writing, so the buffer never holds more than limit bytes; with limit
        // 10000, after 8192 bytes a read of 2000 gives 10192 and throws IllegalArgumentException.
        require(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
