/*
 * Turns media content URIs into small previews, either as Bitmaps or as JPEG bytes.
 * loadThumbnailBitmap reads the MIME type and path. JPEG and raw images go to
 * decodeDownscaledBitmap, which picks either the EXIF embedded thumbnail or a rotated, downsampled
 * decode of the image; other files get a plain downsampled decode. All sizing goes through
 * computePowerOfTwoSampleSize with a 320 side and a 196608 pixel cap. The byte functions try a
 * MediaStore mini thumbnail first and otherwise compress a freshly built bitmap to JPEG.
 */
package app.media2

import android.content.ContentResolver
import android.content.ContentUris
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import logging.Logger2
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Compared with the upper-cased extension of the data path.
 */
private val rawExtensions: Set<String> = setOf(
    "JPG",
    "JPEG",
    "DNG",
    "CR2",
    "NEF",
    "NRW",
    "ARW",
    "RW2",
    "ORF",
    "RAF",
    "PEF",
    "SRW"
)

/**
 * Checked before the extension, and also exposed as mRawMimeTypes.
 */
private val rawMimeTypes: Set<String> = setOf(
    "image/jpeg",
    "image/x-adobe-dng",
    "image/x-canon-cr2",
    "image/x-nikon-nef",
    "image/x-nikon-nrw",
    "image/x-sony-arw",
    "image/x-panasonic-rw2",
    "image/x-olympus-orf",
    "image/x-fuji-raf",
    "image/x-pentax-pef",
    "image/x-samsung-srw"
)

/**
 * Works out a downsampling factor from decoded bounds. lowerBound keeps the pixel count within
 * maxNumOfPixels, upperBound keeps the short side at least minSideLength, and -1 turns a limit
 * off. Example: 4000x3000 with 320 and 196608 gives lowerBound 8 and upperBound min(12, 9) = 9, so
 * the result is 9.
 */
private fun computeSampleSize(
    options: BitmapFactory.Options,
    minSideLength: Int,
    maxNumOfPixels: Int,
): Int {
    val w = options.outWidth.toDouble()
    val h = options.outHeight.toDouble()
    val lowerBound = if ((maxNumOfPixels == -1)) 1 else ceil(sqrt(w * h / maxNumOfPixels)).toInt()
    val upperBound = if ((minSideLength == -1)) 128 else minOf(floor(w / minSideLength), floor(h / minSideLength)).toInt()

    // Example: 640x480 gives lowerBound 2 but upperBound 1, so the pixel cap wins and 2 is
    // returned.
    if (upperBound < lowerBound) {
        // return the larger one when there is no overlapping zone.
        return lowerBound
    }
    // If both limits are set and they overlap, the side-based upperBound is returned.
    return when {
        (maxNumOfPixels == -1) && (minSideLength == -1) -> 1
        minSideLength == -1 -> lowerBound
        else -> upperBound
    }
}

/**
 * Rounds up to a power of two up to 8, and to a multiple of 8 above that: 3 gives 4 and 9 gives
 * 16.
 */
private fun computePowerOfTwoSampleSize(
    options: BitmapFactory.Options,
    minSideLength: Int,
    maxNumOfPixels: Int,
): Int {
    val initialSize = computeSampleSize(options, minSideLength, maxNumOfPixels)
    val roundedSize = if (initialSize <= 8) {
        var p = 1
        while (p < initialSize) p = p shl 1
        p
    } else 8 * ((initialSize + 7) / 8)
    return roundedSize
}

/**
 * Returns null when the stream can't be opened, the bounds can't be read, or decoding throws
 * IOException or OutOfMemoryError.
 */
fun loadThumbnailBitmap(contentResolver: ContentResolver, uri: Uri): Bitmap? {
    val mimeAndPath = contentResolver.query(
        uri,
        arrayOf(MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATA),
        null,
        null,
        null
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            cursor.getString(0) to cursor.getString(1)
        } else null
    }

    if (mimeAndPath != null) {
        val mime = mimeAndPath.first
        val path = mimeAndPath.second
        // A listed MIME type or extension picks the EXIF path. Its result is returned even when
        // null, and the generic decode is not tried.
        if (mime in rawMimeTypes || getFileExtension(path)?.uppercase(Locale.getDefault()) in rawExtensions) {
            // JPEG and raw images: the embedded EXIF thumbnail may be used
            return try {
                decodeDownscaledBitmap(contentResolver, uri, 320, 196608)
            } catch (ex: IOException) {
                Logger2.logError(ex)
                null
            } catch (ex: OutOfMemoryError) {
                Logger2.warn("Unable to decode file $uri due to OutOfMemoryError", ex)
                null
            }
        }
    }

    // A bounds-only pass runs first, then a fresh stream is opened for the real decode, since the
    // first stream is consumed.
    try {
        val options = BitmapFactory.Options().apply {
            inSampleSize = 1
            inJustDecodeBounds = true
        }
        contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)
        }
        // A -1 dimension means the header could not be decoded.
        if (options.outWidth == -1 || options.outHeight == -1) return null

        options.inSampleSize = computePowerOfTwoSampleSize(options, 320, 196608)
        options.inJustDecodeBounds = false
        options.inPreferredConfig = Bitmap.Config.ARGB_8888

        return contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)
        }
    } catch (ex: IOException) {
        Logger2.logError(ex)
        return null
    } catch (ex: OutOfMemoryError) {
        Logger2.warn("Unable to decode file $uri due to OutOfMemoryError", ex)
        return null
    }
}

/**
 * Returns the embedded EXIF thumbnail when it is at least as wide as the sampled image. Otherwise
 * it decodes the image itself and applies the EXIF rotation.
 */
private fun decodeDownscaledBitmap(
    contentResolver: ContentResolver,
    uri: Uri,
    targetSize: Int,
    maxNumOfPixels: Int
): Bitmap? {
    // If the stream can't be opened, exif stays null, so there is no thumbnail and no rotation.
    val exif = contentResolver.openInputStream(uri)?.use(::ExifInterface)
    val thumb = exif?.thumbnail
    var width = 0
    val thumbOptions = BitmapFactory.Options()
    if (thumb != null) {
        // How big is the embedded thumbnail?
        thumbOptions.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(thumb, 0, thumb.size, thumbOptions)
        thumbOptions.inSampleSize =
            computePowerOfTwoSampleSize(thumbOptions, targetSize, maxNumOfPixels)
        width = thumbOptions.outWidth / thumbOptions.inSampleSize
    }

    val orientation: Int? = exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    // Only the three rotation values turn the image; all others, mirrored ones included, give 0.
    val degrees = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
    val exifOptions = BitmapFactory.Options()
    exifOptions.inJustDecodeBounds = true
    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, exifOptions) }
    exifOptions.inSampleSize = computePowerOfTwoSampleSize(exifOptions, targetSize, maxNumOfPixels)
    // Example: a 4000x3000 image samples by 16 to a width of 250, which beats a 160-wide
    // thumbnail, so the image itself is decoded.
    val exifWidth = exifOptions.outWidth / exifOptions.inSampleSize

    // Prefer the embedded thumbnail when it is at least as wide as the downsampled image
    return if ((thumb != null) && (width >= exifWidth)) {
        thumbOptions.inJustDecodeBounds = false
        BitmapFactory.decodeByteArray(thumb, 0, thumb.size, thumbOptions)
    } else {
        // Decode the image itself, downsampled, and apply the EXIF rotation.
        exifOptions.inJustDecodeBounds = false
        var scaledPreview: Bitmap? = contentResolver.openInputStream(uri)?.use { fileInput ->
            BitmapFactory.decodeStream(
                fileInput,
                null,
                exifOptions
            )
        }
        if (degrees != 0) {
            scaledPreview?.let {
                val matrix = Matrix()
                matrix.setRotate(degrees.toFloat())
                scaledPreview = Bitmap.createBitmap(
                    it,
                    0,
                    0,
                    it.width,
                    it.height,
                    matrix,
                    true
                )
            }
        }

        scaledPreview
    }
}

val mRawMimeTypes: Set<String>
    get() = rawMimeTypes


/**
 * Returns the text after the last dot, or null for a null path or one with no dot; 'a.b.dng' gives
 * 'dng'.
 */
private fun getFileExtension(filePath: String?): String? {
    if (filePath == null) {
        return null
    }
    val i = filePath.lastIndexOf('.')
    if (i < 0) {
        return null
    } else {
        return filePath.substring(i + 1)
    }
}

/**
 * The URI's last path segment must parse as a Long, or this throws before any lookup.
 */
fun getMiniThumbnailBytes(contentResolver: ContentResolver, uri: Uri): ByteArray {
    val cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
        contentResolver, uri.lastPathSegment!!.toLong(), MediaStore.Images.Thumbnails.MINI_KIND, arrayOf(
            MediaStore.Images.Thumbnails._ID
        )
    )

    return getThumbnailBytes(contentResolver, cursor, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI) {
        loadThumbnailBitmap(contentResolver, uri)
    }
}

/**
 * A null cursor or a failed read falls back to a JPEG at quality 80, and to an empty array if that
 * bitmap is also null.
 */
private fun getThumbnailBytes(
    contentResolver: ContentResolver,
    cursor: Cursor?, thumbnailUri: Uri, loadThumbnailBitmap: () -> Bitmap?
): ByteArray {
    return cursor?.use { readThumbnail(contentResolver, it, thumbnailUri) }
        ?: run {
            val out = ByteArrayOutputStream()
            loadThumbnailBitmap()?.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.toByteArray()
        }
}

/**
 * Returns null for an empty cursor, a stream that can't be opened, or any thrown error, which is
 * logged with the URI.
 */
private fun readThumbnail(
    contentResolver: ContentResolver,
    cursor: Cursor,
    thumbnailUri: Uri
): ByteArray? {
    if (!cursor.moveToFirst()) return null
    var thumbUri: Uri? = null
    try {
        thumbUri = ContentUris.withAppendedId(thumbnailUri, cursor.getLong(0))
        return contentResolver.openInputStream(thumbUri)?.use { it.readBytes() }
    } catch (ex: FileNotFoundException) {
        Logger2.logWarning(ex, "Didn't find the thumbnail at $thumbUri")
    } catch (ex: Throwable) {
        Logger2.logException(ex, "Can't get the thumbnail at $thumbUri")
    }
    return null
}

/**
 * Finds the mini-kind row by video id, passed as a selection argument; only the fallback needs the
 * segment to parse as a Long.
 */
fun getVideoThumbnailBytes(contentResolver: ContentResolver, uri: Uri): ByteArray {
    val cursor = contentResolver.query(
        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.Video.Thumbnails._ID),
        MediaStore.Video.Thumbnails.KIND + " = " + MediaStore.Video.Thumbnails.MINI_KIND + " AND " +
                MediaStore.Video.Thumbnails.VIDEO_ID + " = ?",
        arrayOf(uri.lastPathSegment.orEmpty()),
        null
    )

    return getThumbnailBytes(contentResolver, cursor, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI) {
        MediaStore.Video.Thumbnails.getThumbnail(
            contentResolver, uri.lastPathSegment!!.toLong(), MediaStore.Video.Thumbnails.MINI_KIND, null
        )
    }
}
