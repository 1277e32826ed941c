package storageaccess

import access.AccessRequester
import android.app.Activity
import android.net.Uri
import app.restore.RestoreParams

/** A restore screen that asks for a storage folder (an SD card root, or where to put the files). */
interface StorageAccessHandler {
    fun requestSdCardAccess(activity: Activity, requester: AccessRequester, params: RestoreParams, startUri: Uri?)

    fun requestFolderSelection(activity: Activity, requester: AccessRequester, params: RestoreParams, startUri: Uri?)
}
