/*
 * Lets the user photograph or pick a picture of a gym machine, shows it at a bounded size with
 * optional extra rotation and mirroring, uploads it for identification and lists the matching
 * exercises. Choosing a photo resets all per-photo state and calls draw(), which starts
 * preparePhoto() on a background thread whenever no bitmap exists for the current photo key. When
 * preparePhoto finishes, it stores the bitmap under that key and redraws. analyze() uploads only a
 * bitmap whose key matches the current uri, rotation and mirror state. The two request strings
 * (preparedKey, preparingKey) keep stale decodes from replacing newer ones.
 */
package com.google.mediapipe.examples.poselandmarker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.max
import kotlin.math.min

class MachinePhotoActivity : FlowActivity() {
    override val brandedFlow = true

    /**
     * The chosen image; while null, draw() shows only the capture and gallery buttons.
     */
    private var selected: Uri? = null
    /**
     * Key of the last finished decode. It is set even when decoding failed, so draw() does not
     * start the same failing decode again.
     */
    private var preparedKey: String? = null
    /**
     * Key of the decode now running. A finished decode whose key no longer matches this value is
     * thrown away.
     */
    private var preparingKey: String? = null
    private var prepared: Bitmap? = null
    /**
     * Extra clockwise rotation chosen by the user, always one of 0, 90, 180 or 270.
     */
    private var photoRotation = 0
    private var photoMirrored = false
    /**
     * Target file for TakePicture. It is saved with the instance state because the camera callback
     * reads it, possibly after the activity was recreated.
     */
    private var cameraUri: Uri? = null
    private var result: JSONObject? = null
    private var failure: String? = null
    /**
     * True while an upload is in flight. It is not saved, so a recreated activity starts not busy.
     */
    private var busy = false

    /**
     * Every per-photo field is reset so an earlier bitmap, result or error never shows beside the
     * new image. A cancelled pick gives null and changes nothing.
     */
    private val pick: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) {
            selected = it
            preparedKey = null
            preparingKey = null
            prepared = null
            photoRotation = 0
            photoMirrored = false
            result = null
            failure = null
            draw()
        }
    }

    /**
     * TakePicture has already written into cameraUri; the photo becomes the selection only when
     * the camera reports success.
     */
    private val camera: ActivityResultLauncher<Uri> = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        if (ok) {
            selected = cameraUri
            preparedKey = null
            preparingKey = null
            prepared = null
            photoRotation = 0
            photoMirrored = false
            result = null
            failure = null
            draw()
        }
    }

    /**
     * On grant, capture() runs again and now passes its permission check.
     */
    private val permission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            capture()
        } else {
            Toast.makeText(
                this,
                "אפשר לבחור תמונה מהגלריה ללא הרשאת מצלמה",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The decoded bitmap is not part of the saved state; with prepared and preparedKey null, the
     * draw() below starts a new decode for the restored photo.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selected = savedInstanceState?.getString("photo")?.let(Uri::parse)
        cameraUri = savedInstanceState?.getString("camera")?.let(Uri::parse)
        result = savedInstanceState?.getString("result")?.let(::JSONObject)
        photoRotation = savedInstanceState?.getInt("photoRotation") ?: 0
        failure = savedInstanceState?.getString("failure")
        photoMirrored = savedInstanceState?.getBoolean("photoMirrored") ?: false
        draw()
    }

    /**
     * The result is stored as its JSON text and parsed back with JSONObject in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("photo", selected?.toString())
        outState.putString("camera", cameraUri?.toString())
        outState.putString("result", result?.toString())
        outState.putInt("photoRotation", photoRotation)
        outState.putString("failure", failure)
        outState.putBoolean("photoMirrored", photoMirrored)
        super.onSaveInstanceState(outState)
    }

    /**
     * Without camera permission this only requests it; the permission callback re-enters
     * capture().
     */
    private fun capture() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permission.launch(Manifest.permission.CAMERA)
            return
        }

        // Each capture gets a new temp file in a cache subfolder, shared with the camera app
        // through FileProvider.
        val photosDirectory = File(cacheDir, "machine-photo").apply { mkdirs() }
        val photoFile = File.createTempFile("capture-", ".jpg", photosDirectory)
        cameraUri = FileProvider.getUriForFile(
            this,
            "${packageName}.photos",
            photoFile
        )
        // launch throws when no app can take the picture; the error is caught and a toast suggests
        // the gallery instead.
        runCatching { camera.launch(cameraUri!!) }.onFailure {
            Toast.makeText(
                this,
                "לא נמצאה אפליקציית מצלמה. אפשר לבחור מהגלריה.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Builds the whole page from current state. Every state change ends by calling this again, so
     * it must not assume any view from an earlier call still exists.
     */
    private fun draw() {
        page("זיהוי מכשיר מתמונה")
        body.addView(label("מצלמים. מזהים. מתאמנים.", 25f))
        body.addView(
            label(
                "צלמו את המכשיר ושמו. לקריאת משקל צלמו מקרוב את פין הבחירה, המספר והיחידה ק״ג או lb.",
                15f,
                muted
            )
        )

        val actions = LinearLayout(this)
        actions.addView(
            choiceButton("צילום מכשיר") {
                if (!busy) capture()
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        actions.addView(
            choiceButton("מהגלריה") { if (!busy) pick.launch("image/*") },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        body.addView(actions)

        selected?.let { uri ->
            // Identifies the photo together with the user's rotation and mirroring
            val photoKey = "${uri}|$photoRotation|$photoMirrored"
            // The bitmap is used only if it was made for exactly this key. After rotating from 0
            // to 90, the key changes from "uri|0|false" to "uri|90|false", so the old bitmap is
            // hidden and a new decode starts.
            val bitmap = prepared?.takeIf { preparedKey == photoKey }
            // A null bitmap with preparedKey equal to photoKey means the decode failed; this
            // condition stops it from being retried on every redraw.
            if (bitmap == null && preparingKey != photoKey && preparedKey != photoKey) {
                preparePhoto(uri, photoKey, photoRotation, photoMirrored)
            }
            body.addView(
                ImageView(this).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setImageBitmap(bitmap)
                    contentDescription = "התמונה שתישלח לזיהוי"
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    210.dp
                )
            )
            // The placeholder text tells an ongoing decode apart from a finished one that produced
            // no bitmap.
            if (bitmap == null) {
                body.addView(
                    label(
                        if (preparingKey == photoKey) "מכין את התמונה…" else "לא ניתן להציג את התמונה",
                        14f,
                        muted
                    )
                )
            }
            body.addView(LinearLayout(this).apply {
                isBaselineAligned = false
                addView(
                    choiceButton("סיבוב ↻") {
                        if (!busy) {
                            // Wraps 270 back to 0.
                            photoRotation = (photoRotation + 90) % 360
                            // An earlier identification belongs to the old orientation, so it is
                            // cleared.
                            result = null
                            failure = null
                            draw()
                        }
                    }.apply { isEnabled = !busy },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(
                    choiceButton(if (photoMirrored) "ביטול שיקוף" else "שיקוף ↔") {
                        if (!busy) {
                            photoMirrored = !photoMirrored
                            result = null
                            failure = null
                            draw()
                        }
                    }.apply { isEnabled = !busy },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
            })

            body.addView(
                label(
                    "בלחיצה על זיהוי התמונה תישלח לשרת ה־AI של FormCoach לעיבוד. צלמו את המכשיר בלבד; תמונות עשויות להישמר בשירות העיבוד.",
                    12f,
                    muted
                )
            )
            val analyze = button(if (busy) "מזהה את המכשיר…" else "זיהוי המכשיר והמשקל") {
                analyze()
            }
            // The button stays disabled until a bitmap for the current key exists, matching the
            // guards in analyze().
            analyze.isEnabled = !busy && bitmap != null
            body.addView(analyze)
        }

        failure?.let {
            body.addView(label(it, 15f))
            // Only when the failure is exactly this message is a membership button added.
            if (it == "נדרש מנוי פעיל לזיהוי תמונות") {
                body.addView(button("המנוי שלי") {
                    WellnessUi(this).showMembership()
                })
            }
            body.addView(choiceButton("בחירה ידנית מהספרייה") {
                AppNavigation.open(this, "workouts")
            })
        }
        // Reads observedMachine, weightNote, an optional weight object with kg, and a matches
        // array whose items carry name, evidence and id.
        result?.let { response ->
            body.addView(label(response.optString("observedMachine"), 21f, accent))
            val detectedWeight = response.optJSONObject("weight")
            if (detectedWeight != null) {
                // getDouble throws if the weight object has no numeric kg.
                body.addView(
                    label(
                        "משקל שנקרא: ${detectedWeight.getDouble("kg")} ק״ג",
                        23f,
                        accent
                    )
                )
            }
            body.addView(label(response.optString("weightNote"), 14f, muted))
            val matches = response.optJSONArray("matches")
            if (matches == null || matches.length() == 0) {
                body.addView(
                    label(
                        "אין התאמה ברורה במאגר. נסו צילום של השלט או בחרו ידנית מהתרגילים."
                    )
                )
            } else {
                for (i in 0 until matches.length()) {
                    val match = matches.getJSONObject(i)
                    body.addView(label(match.getString("name"), 19f))
                    body.addView(
                        label(match.optString("evidence"), 13f, muted)
                    )
                    body.addView(choiceButton("פתיחת הסרטון וההדרכה ←") {
                        startActivity(
                            Intent(this, ExerciseGuideActivity::class.java)
                                .putExtra("exercise_id", match.getString("id"))
                        )
                    })
                    body.addView(button(
                        if (detectedWeight != null) "אישור המשקל ורישום סט"
                        else "רישום סט · משקל ידני"
                    ) {
                        // weightKg is null when no weight was read, leaving the weight for the
                        // user to enter.
                        SetLogger.show(this, match.getString("id"), suggestedWeight = detectedWeight?.getDouble("kg"))
                    })
                }
            }
            body.addView(choiceButton("בחירה ידנית מהספרייה") {
                AppNavigation.open(this, "workouts")
            })
        }
    }

    /**
     * The guards repeat the button's enablement, so the upload always uses the bitmap prepared for
     * the current rotation and mirroring.
     */
    private fun analyze() {
        if (busy) return
        val uri = selected ?: return
        if (preparedKey != "${uri}|$photoRotation|$photoMirrored") return
        val image = prepared ?: return
        // busy is set and the page redrawn before the thread starts, so the buttons are disabled
        // while the upload runs.
        busy = true
        result = null
        failure = null
        draw()
        Thread {
            val encoded = runCatching {
                // JPEG at quality 85. Payloads over 2,000,000 bytes fail the require and take the
                // same error path as a compression failure.
                val bytes = ByteArrayOutputStream().also { output ->
                    image.compress(Bitmap.CompressFormat.JPEG, 85, output)
                }.toByteArray()
                require(bytes.size <= 2_000_000)
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            }.getOrElse {
                ui {
                    busy = false
                    failure = "לא ניתן לקרוא את קובץ התמונה. בחרו תמונה אחרת מהגלריה או צלמו מחדש."
                    draw()
                }
                return@Thread
            }
            // Both response and error are stored as given; draw() shows whichever is non-null.
            TelemetryClient(this).identifyMachine(encoded) { response, error ->
                ui {
                    busy = false
                    result = response
                    failure = error
                    draw()
                }
            }
        }.start()
    }

    /**
     * preparingKey is set right away, before the thread starts, so a redraw during decoding does
     * not start a second decode for the same key.
     */
    private fun preparePhoto(uri: Uri, key: String, rotation: Int, mirrored: Boolean) {
        preparingKey = key
        Thread {
            val outcome = runCatching {
                decodePhoto(uri, 1600, rotation, mirrored)
            }
            ui {
                // Drops results that are out of date. If the user rotated, mirrored or picked
                // another photo meanwhile, preparingKey has changed or become null.
                if (preparingKey != key) return@ui
                preparingKey = null
                preparedKey = key
                prepared = outcome.getOrNull()
                if (outcome.isFailure) {
                    failure =
                        "לא ניתן לקרוא את התמונה. בחרו תמונה אחרת או צלמו מחדש."
                }
                draw()
            }
        }.start()
    }

    /**
     * Decodes the image with its longest side at most maxSide, then applies the user's rotation
     * and mirroring. On older systems EXIF orientation is applied in decodeLegacyPhoto.
     */
    private fun decodePhoto(
        uri: Uri,
        maxSide: Int,
        extraRotation: Int,
        mirrored: Boolean
    ): Bitmap {
        val decoded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                // min with 1.0 means small images are never enlarged. For example, 4000×3000 with
                // maxSide 1600 gives ratio 0.4, so the target is 1600×1200.
                val ratio = min(1.0, maxSide.toDouble() / max(info.size.width, info.size.height))
                decoder.setTargetSize(
                    max(1, (info.size.width * ratio).toInt()),
                    max(1, (info.size.height * ratio).toInt())
                )
            }
        } else {
            decodeLegacyPhoto(uri, maxSide)
        }
        // The mirror is post-applied after the rotation, so it flips left and right in the already
        // rotated image.
        val matrix = Matrix().apply {
            postRotate(extraRotation.toFloat())
            if (mirrored) postScale(-1f, 1f)
        }
        // createBitmap can return the source itself when the matrix changes nothing, so the source
        // is recycled only when a new bitmap was made.
        val transformed = Bitmap.createBitmap(
            decoded,
            0,
            0,
            decoded.width,
            decoded.height,
            matrix,
            true
        )
        if (transformed !== decoded) decoded.recycle()
        return transformed
    }

    /**
     * Opens the uri three times: once for the bounds, once for the sampled decode and once for
     * EXIF, because each read uses up its stream.
     */
    private fun decodeLegacyPhoto(uri: Uri, maxSide: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, bounds)
        }
        // A zero size means the bounds pass could not read the image, which throws here and ends
        // as the decode failure message.
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        // Smallest power-of-two subsampling that fits within maxSide
        var sample = 1
        // For example, 4000×3000 with maxSide 1600: 4000 over 1 and 2000 over 2 are both above
        // 1600, so sample becomes 4, giving about 1000×750. The result can therefore be well under
        // maxSide.
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
        val sampled = contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } ?: error("image")
        // A missing or unreadable EXIF block counts as normal orientation instead of failing the
        // decode.
        val orientation = runCatching {
            contentResolver.openInputStream(uri).use {
                ExifInterface(it!!).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose and transverse are built as a rotation followed by a horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
        }
        val oriented =
            Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, matrix, true)
        if (oriented !== sampled) sampled.recycle()
        return oriented
    }
}
