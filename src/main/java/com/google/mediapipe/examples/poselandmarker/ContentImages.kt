/*
 * Loads images into ImageViews through a memory cache, a disk cache under the app's cache
 * directory and HTTPS downloads. load shows a cached bitmap at once, or shows the fallback
 * resource and fetches on a three-thread pool. present then applies the bitmap, with an optional
 * tint for dark previews. The view's tag carries the requested path, so late results for a reused
 * view are dropped.
 */
package com.google.mediapipe.examples.poselandmarker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

object ContentImages {
    private val executor = Executors.newFixedThreadPool(3)
    /**
     * Each entry counts its bitmap's byteCount against a 12 MB total, and the least recently used
     * entries are evicted first.
     */
    private val memory = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun load(view: ImageView, path: String, fallback: Int, darkPreview: Boolean = false) {
        // The tag records the latest request, and the posted result checks it before drawing.
        view.tag = path
        view.colorFilter = null
        memory.get(path)?.let {
            view.present(it, darkPreview)
            return
        }
        view.setImageResource(fallback)
        val imageRef = WeakReference(view)
        val context = view.context.applicationContext
        executor.execute {
            val bitmap = runCatching {
                // Paths under /media/content/ are made absolute against the content host, and any
                // other path is used as given.
                val resolved = if (path.startsWith("/media/content/")) "${BuildConfig.CONTENT_BASE_URL}$path" else path
                val parsed = URL(resolved)
                // Only HTTPS without user info passes. A failed require ends as null and leaves
                // the fallback image showing.
                require(parsed.protocol == "https" && parsed.userInfo == null)
                val directory = File(context.cacheDir, "content-images").also { it.mkdirs() }
                // The cache file name is the hex SHA-256 of the original path, so the same path
                // always maps to the same file.
                val fileName = MessageDigest.getInstance("SHA-256")
                    .digest(path.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                val file = File(directory, fileName)
                val bytes = if (file.exists()) file.readBytes() else {
                    val connection = parsed.openConnection() as HttpURLConnection
                    try {
                        connection.connectTimeout = 8_000
                        connection.readTimeout = 10_000
                        // Any status other than 200 fails, as does a final URL that is not HTTPS.
                        require(connection.responseCode == 200 && connection.url.protocol == "https")
                        connection.inputStream.use { it.readBytesLimited(4_000_000) }
                    } finally {
                        connection.disconnect()
                    }
                }
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                // The bounds-only decode reads the size without pixels. Undecodable data reports a
                // width of -1 and is rejected with any side over 8192.
                require(options.outWidth in 1..8192 && options.outHeight in 1..8192)
                options.inSampleSize = 1
                // Doubles the sample size until the longer side is at most 1200. For 4000x3000 it
                // goes 1, 2, 4, decoding about 1000x750.
                while (maxOf(options.outWidth, options.outHeight) / options.inSampleSize > 1200) {
                    options.inSampleSize *= 2
                }
                options.inJustDecodeBounds = false
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    ?.also {
                        // Locks on ContentImages so one worker at a time writes and trims. The
                        // second exists check skips a file another worker has just written. The
                        // bytes go to a temporary file first, and the rename makes the whole file
                        // appear at once, so an unlocked reader never sees part of it.
                        // Trimming runs only after a newly decoded file.
                        if (!file.exists()) synchronized(this) {
                            if (!file.exists()) File(directory, "$fileName.part").apply { writeBytes(bytes); renameTo(file) }
                            // Keep the disk cache at or under 60 MB, deleting the oldest files first.
                            val files = directory.listFiles()?.sortedBy(File::lastModified) ?: emptyList()
                            // A file whose delete fails stays counted, and the loop moves on to
                            // the next oldest.
                            var total = files.sumOf(File::length)
                            for (old in files) {
                                if (total <= 60_000_000L) break
                                val length = old.length()
                                if (old.delete()) total -= length
                            }
                        }
                        // Only successfully decoded bitmaps reach the memory cache, whether they
                        // came from disk or the network.
                        memory.put(path, it)
                    }
            }.getOrNull()
            // The weak reference lets the view be collected while work is pending, and post hands
            // the bitmap to the view's UI thread.
            if (bitmap != null) imageRef.get()?.post {
                imageRef.get()?.takeIf { it.tag == path }?.present(bitmap, darkPreview)
            }
        }
    }

    /**
     * Clears any earlier tint first, because a reused view may still carry the tint from its
     * previous image.
     */
    private fun ImageView.present(bitmap: Bitmap, darkPreview: Boolean) {
        clearColorFilter()
        // Sample an 8x8 grid; tint the image when at least 12 samples are near-white.
        val nearWhite = if (darkPreview) {
            var count = 0
            for (row in 0 until 8) for (column in 0 until 8) {
                val pixel = bitmap.getPixel(
                    (bitmap.width * column / 8).coerceAtMost(bitmap.width - 1),
                    (bitmap.height * row / 8).coerceAtMost(bitmap.height - 1),
                )
                if (Color.red(pixel) > 220 && Color.green(pixel) > 220 && Color.blue(pixel) > 220) {
                    count += 1
                }
            }
            // 12 of the 64 samples, about 19 percent, is enough to tint.
            count >= 12
        } else false
        // Multiplying by a muted colour turns near-white areas toward that colour while dark
        // pixels stay dark.
        if (nearWhite) setColorFilter(Color.rgb(124, 136, 117), PorterDuff.Mode.MULTIPLY)
        setImageBitmap(bitmap)
    }
}
