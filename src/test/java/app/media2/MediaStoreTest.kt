package app.media2

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import app.backup.model3.MediaKind
import app.database.cursor.collectToList
import app.database.cursor.getChecksumString
import com.ralrorel.mobile.domain.exception.OutOfFreeSpaceException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import stubs.device.DeviceProviders
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaStoreTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val resolver = context.contentResolver
    private lateinit var storage: File

    /** One primary volume holding the external storage, with the app's own folder under Android/data, as on a phone. */
    @Before
    fun device() {
        storage = context.getExternalFilesDirs(null)[0].parentFile!!.parentFile!!.parentFile!!
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", storage, "Internal storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).build())
        DeviceProviders.install(context)
    }

    private fun jpeg(width: Int, height: Int, quality: Int = 90) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, it)
    }.toByteArray()

    /** A camera photo taken sideways: 40 x 20 pixels stored, EXIF saying to turn it by 90 degrees. */
    private fun takePhoto(): File = storage.resolve("DCIM/Camera/IMG_1.jpg").apply {
        parentFile!!.mkdirs()
        writeBytes(jpeg(40, 20))
        ExifInterface(this).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DATA, path) })
    }

    @Test
    fun imagesAndVideosAreListedUnderTheirRootWithThumbnails() {
        val photo = takePhoto()
        val video = storage.resolve("Movies/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000) { 7 }) }
        val videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DATA, video.path) })!!
        val videoThumbnail = jpeg(16, 9)
        resolver.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Video.Thumbnails.VIDEO_ID, ContentUris.parseId(videoUri))
            put(MediaStore.Video.Thumbnails.KIND, MediaStore.Video.Thumbnails.MINI_KIND)
        })!!.let { uri -> resolver.openOutputStream(uri)!!.use { it.write(videoThumbnail) } }

        val listed = PhotoMediaSource.loadAll(context).collectToList().single()
        assertEquals(photo.path, listed.id)
        assertEquals(MediaRoot(storage, true), listed.root)
        assertEquals(photo.length(), listed.size)
        assertEquals(photo.lastModified() / 1000, listed.version)
        val photoItem = PhotoMediaSource.loadByIds(context, setOf(photo.path)).collectToList().single()
        assertEquals("image/jpeg", photoItem.mimeType)
        assertTrue(PhotoMediaSource.existsOnDevice(context, photo.path))
        assertFalse(PhotoMediaSource.existsOnDevice(context, video.path))

        // No stored thumbnail: one is made from the photo, turned as its EXIF says.
        val thumbnail = getMiniThumbnailBytes(resolver, photoItem.uri).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(20 to 40, thumbnail.width to thumbnail.height)

        val videoItem = VideoResourceProvider.loadByIds(context, setOf(video.path)).collectToList().single()
        assertEquals(MediaKind.VIDEOS, videoItem.itemType)
        assertEquals(videoUri, videoItem.uri)
        assertEquals(videoThumbnail.toList(), getVideoThumbnailBytes(resolver, videoItem.uri).toList())
        assertEquals(listOf(video.path), VideoResourceProvider.loadAll(context).collectToList().map { it.path })
    }

    @Test
    fun restoredMediaIsSavedBesideWhatIsThereAndAnIdenticalFileIsKept() {
        val photo = takePhoto()
        val item = PhotoMediaSource.loadByIds(context, setOf(photo.path)).collectToList().single()
        val original = photo.readBytes()
        val other = jpeg(40, 20, quality = 50)
        val roomy = object : FreeSpaceListener {
            override fun checkFreeSpace(destdir: String, filesizeBytes: Long, freeSpaceBytes: Long) {}
        }
        // The backup's hash of a file is the MD5 of its content.
        fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        fun save(bytes: ByteArray, space: FreeSpaceListener = roomy, adjust: ((Map<MediaStoreItem, Any>, Boolean) -> Map<MediaStoreItem, Any>)? = null) =
            MediaFileSaver.saveMedia(context, item, bytes.inputStream(), null, null, md5(bytes), adjust, space)

        assertEquals(md5(original), getChecksumString(photo))
        assertEquals(FileSavingResult(photo, true), save(original))

        // Another picture at the path: the restore's folder is asked for, as for a move to standard folders.
        val restoredFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).resolve("Restored")
        val moved = save(other) { media, force ->
            assertTrue(force)
            media.mapKeys { (m) -> m.withPath(restoredFolder.resolve(File(m.path).name).path, m.root) }
        }
        assertEquals(FileSavingResult(restoredFolder.resolve("IMG_1.jpg"), false), moved)
        assertEquals(other.toList(), moved.targetFile.readBytes().toList())
        assertEquals(item.modificationTime * 1000, moved.targetFile.lastModified())
        assertEquals(original.toList(), photo.readBytes().toList())

        // Without a folder to move to, it takes the next free name.
        assertEquals(photo.resolveSibling("IMG_1 - 2.jpg"), save(other).targetFile)

        val full = object : FreeSpaceListener {
            override fun checkFreeSpace(destdir: String, filesizeBytes: Long, freeSpaceBytes: Long) =
                throw OutOfFreeSpaceException(destdir, filesizeBytes, 0)
        }
        try {
            save(other, full)
            throw AssertionError("saved without room")
        } catch (expected: OutOfFreeSpaceException) {
        }
        assertFalse(photo.resolveSibling("IMG_1 - 3.jpg").exists())
    }
}
