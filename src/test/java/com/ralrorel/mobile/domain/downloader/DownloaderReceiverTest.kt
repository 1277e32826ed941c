package com.ralrorel.mobile.domain.downloader

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job B11: the download-complete broadcast reaches DownloaderReceiver, which takes it without side effects. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloaderReceiverTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun downloadCompleteIsDeliveredToTheReceiver() {
        val intent = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(context.packageName)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 42L)
        val receiver = context.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo
        assertEquals(DownloaderReceiver::class.java.name, receiver.name)
        assertTrue(receiver.exported)

        DownloaderReceiver().onReceive(context, intent)
    }
}
