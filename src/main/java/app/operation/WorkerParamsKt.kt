/*
 * Rebuilds ManualBackupParams from a worker's input Data. It is the reverse of
 * ManualBackupParams.toWorkData and uses the same companion keys, so both sides must change
 * together.
 */
package app.operation

import androidx.work.WorkerParameters
import app.operation.ManualBackupParams.Companion.IS_MANUAL_OPERATION_KEY
import app.operation.ManualBackupParams.Companion.MANUAL_BACKED_UP_ITEM_KEY
import app.operation.ManualBackupParams.Companion.MESSENGER_ID_KEY
import app.operation.ManualBackupParams.Companion.NO_MESSENGER_SPECIFIED
import app.operation.ManualBackupParams.Companion.SAVE_PASSWORD_KEY
import app.operation.ManualBackupParams.Companion.USER_PASSWORD_KEY

internal fun WorkerParameters.toManualBackupParams(): ManualBackupParams {
    // Missing keys fall back to false, null or NO_MESSENGER_SPECIFIED (-1). Data with nothing in
    // it therefore gives a non-manual run with no item, no password and no messenger.
    val isManualOperation = inputData.getBoolean(IS_MANUAL_OPERATION_KEY, false)
    val manuallyBackedUpItemId = inputData.getString(MANUAL_BACKED_UP_ITEM_KEY)
    // The password was stored as a String and is turned back into a CharArray here.
    val userPassword = inputData.getString(USER_PASSWORD_KEY)?.toCharArray()
    val savePassword = inputData.getBoolean(SAVE_PASSWORD_KEY, false)
    val messengerId = inputData.getInt(MESSENGER_ID_KEY, NO_MESSENGER_SPECIFIED)
    return ManualBackupParams(
        isManualOperation,
        manuallyBackedUpItemId,
        userPassword,
        savePassword,
        messengerId
    )
}
