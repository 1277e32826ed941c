package com.ralrorel.mobile.util.fake

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telephony.TelephonyManager
import app.broadcast.ScanResultReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Observable
import java.util.Observer

/** Job B10: the parts a default SMS app must declare, which the app needs to hold that role during a message restore. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DefaultSmsAppComponentsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    private fun receiversOf(intent: Intent) =
        context.packageManager.queryBroadcastReceivers(intent.setPackage(context.packageName), 0)
            .map { it.activityInfo.name to it.activityInfo.permission }

    @Test
    fun theSmsRoleComponentsAreDeclaredForTheirActions() {
        assertEquals(listOf(SmsReceiver::class.java.name to Manifest.permission.BROADCAST_SMS),
            receiversOf(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)))
        assertEquals(listOf(BroadcastSmsReceiver::class.java.name to Manifest.permission.BROADCAST_SMS),
            receiversOf(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)))
        assertEquals(listOf(MmsReceiver::class.java.name to Manifest.permission.BROADCAST_WAP_PUSH),
            receiversOf(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")))
        assertEquals(listOf(ScanResultReceiver::class.java.name to null),
            receiversOf(Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard"))))

        val respond = Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5550100")).setPackage(context.packageName)
        val service = context.packageManager.queryIntentServices(respond, 0).single().serviceInfo
        assertEquals(HeadlessSmsSendService::class.java.name to Manifest.permission.SEND_RESPOND_VIA_MESSAGE, service.name to service.permission)
        assertNull(Robolectric.buildService(HeadlessSmsSendService::class.java).create().get().onBind(respond))
    }

    @Test
    fun deliveredMessagesAreHandedToTheSharedObservable() {
        // The one Observable all the receivers share (ScanResultReceiver's companion holds it).
        val observable = ScanResultReceiver::class.java.getDeclaredField("observable").apply { isAccessible = true }.get(null) as Observable
        val seen = mutableListOf<String?>()
        val observer = Observer { _, intent -> seen += (intent as Intent).action }
        observable.addObserver(observer)
        try {
            SmsReceiver().onReceive(context, Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION))
            MmsReceiver().onReceive(context, Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION))
            context.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).setPackage(context.packageName))
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            observable.deleteObserver(observer)
        }

        assertEquals(listOf(Telephony.Sms.Intents.SMS_DELIVER_ACTION, Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION,
            Telephony.Sms.Intents.SMS_RECEIVED_ACTION), seen)
    }
}
