/*
 * Supplies app content from memory, a stored JSON file or a bundled seed, and refreshes it from
 * the server on one background thread. current resolves and memoizes the content. refresh
 * throttles requests and sends a conditional request with the saved ETag. It stores a valid 200
 * body atomically and reports to a main-thread callback with an online flag.
 */
package com.google.mediapipe.examples.poselandmarker

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object ContentRepository {
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * refresh writes this on the worker thread and current reads it under its lock. Volatile makes
     * the new value visible to callers on other threads.
     */
    @Volatile var cached: AppContent? = null
        private set
    /**
     * Read and written only inside tasks of the single-thread executor, so checks and updates
     * never overlap.
     */
    private var lastAttempt = 0L
    private var lastOnline = false

    private fun file(context: Context) = AtomicFile(File(context.filesDir, "app-content.json"))

    /**
     * Tries memory, then the stored file, then the bundled seed. The first that succeeds is kept
     * in cached, so later calls skip the disk. A missing or unparsable file falls through to the
     * seed.
     */
    @Synchronized
    fun current(context: Context): AppContent = cached ?: (
        runCatching { AppContent.parse(file(context).openRead().bufferedReader().use { it.readText() }) }
            .getOrNull()
            ?: run {
                // Without a readable stored copy, drop the saved ETag so the next refresh
                // requests the full content again.
                context.getSharedPreferences("formcoach_content", Context.MODE_PRIVATE)
                    .edit().remove("etag").apply()
                context.assets.open("content-seed.json").bufferedReader().use { AppContent.parse(it.readText()) }
            }).also { cached = it }

    fun refresh(context: Context, force: Boolean = false, callback: (AppContent, Boolean) -> Unit) {
        val appContext = context.applicationContext
        executor.execute {
            // Within 60 seconds of the last attempt, an unforced call returns the current content
            // with the previous online flag and makes no request.
            if (!force && System.currentTimeMillis() - lastAttempt < 60_000) {
                val content = current(appContext)
                val online = lastOnline
                main.post { callback(content, online) }
                return@execute
            }
            // Set before the request, so failed attempts also start the 60-second wait.
            lastAttempt = System.currentTimeMillis()
            val preferences = appContext.getSharedPreferences("formcoach_content", Context.MODE_PRIVATE)
            val connection = URL("${BuildConfig.CONTENT_BASE_URL}/v1/content").openConnection() as HttpURLConnection
            val online = runCatching {
                with(connection) {
                    connectTimeout = 8_000
                    readTimeout = 10_000
                    setRequestProperty("Accept", "application/json")
                    // The ETag is sent only when the stored file exists, so a 304 has a local copy
                    // to fall back on.
                    if (file(appContext).baseFile.exists()) preferences.getString("etag", null)?.let {
                        setRequestProperty("If-None-Match", it)
                    }
                    try {
                        when (responseCode) {
                            200 -> {
                                val bytes = inputStream.use { it.readBytesLimited(1_000_000) }
                                // Parsing before writing keeps unparsable bodies out of the stored
                                // file, and the exception makes the attempt count as offline.
                                val parsed = AppContent.parse(bytes.toString(Charsets.UTF_8))
                                val atomicFile = file(appContext)
                                // finishWrite replaces the file in one step. failWrite discards
                                // the partial write, and the error is rethrown.
                                val output = atomicFile.startWrite()
                                try {
                                    output.write(bytes)
                                    atomicFile.finishWrite(output)
                                } catch (error: Exception) {
                                    atomicFile.failWrite(output)
                                    throw error
                                }
                                cached = parsed
                                // A missing ETag header writes null, which SharedPreferences
                                // treats as removing the key.
                                preferences.edit().putString("etag", getHeaderField("ETag")).apply()
                                true
                            }
                            304 -> {
                                // On 304 the existing copy stays, and current loads it if nothing
                                // is in memory yet.
                                current(appContext)
                                true
                            }
                            else -> error("Content unavailable")
                        }
                    } finally {
                        disconnect()
                    }
                }
            }.getOrDefault(false)
            lastOnline = online
            val content = current(appContext)
            main.post { callback(content, online) }
        }
    }
}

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
