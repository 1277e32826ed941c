/*
 * Holds the flags that steer one restore and lets them travel between components as a Parcelable
 * or through Java serialization. Most flags default to false, but skipDuplicates defaults to true.
 * writeToParcel and RestoreParamsCreator must stay in step, because the eleven ints are written
 * and then read back purely by position.
 */
package app.restore

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Parcels as ints, one per flag, in constructor order.
 */
data class RestoreParams(val restoreAll: Boolean, var ignoreSdCardAccess: Boolean = false, var ignoreSelectPathForAnotherBackup: Boolean = false,
                         /** Use this flag to restore content to the same path as last time
     */
                         var useLastPathToDownload: Boolean = false, private val allowTryRestoreWithoutTelephonySystemFeature: Boolean = false, /** Determine if it should prompt user to select
     * apply after restoring
     */
                         val share: Boolean = false,
                         var skipDuplicates: Boolean = true, var skipDeleted: Boolean = false,
                         /** The restore mode dialog's answers, and whether the result shows the full report. */
                         val restoreToOriginal: Boolean = false, val overwrite: Boolean = false, val fullRestore: Boolean = false) :
    Parcelable, Serializable {
    override fun describeContents(): Int {
        // Returns 0 because none of the parceled values is a file descriptor.
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each flag is written as 1 or 0. Adding, removing or reordering a field here needs the
        // same change in createFromParcel, or later flags land in the wrong parameters.
        dest.writeInt(if (restoreAll) 1 else 0)
        dest.writeInt(if (ignoreSdCardAccess) 1 else 0)
        dest.writeInt(if (ignoreSelectPathForAnotherBackup) 1 else 0)
        dest.writeInt(if (useLastPathToDownload) 1 else 0)
        dest.writeInt(if (allowTryRestoreWithoutTelephonySystemFeature) 1 else 0)
        dest.writeInt(if (share) 1 else 0)
        dest.writeInt(if (skipDuplicates) 1 else 0)
        dest.writeInt(if (skipDeleted) 1 else 0)
        dest.writeInt(if (restoreToOriginal) 1 else 0)
        dest.writeInt(if (overwrite) 1 else 0)
        dest.writeInt(if (fullRestore) 1 else 0)
    }

    class RestoreParamsCreator : Parcelable.Creator<RestoreParams> {
        override fun createFromParcel(source: Parcel): RestoreParams {
            // Each readInt feeds the next constructor parameter, and any nonzero value counts as
            // true. For example, the ints 1,0,0,0,0,0,1,0,0,0,0 give true for restoreAll and
            // skipDuplicates only.
            return RestoreParams(
                source.readInt() != 0,
                source.readInt() != 0, source.readInt() != 0, source.readInt() != 0,
                source.readInt() != 0, source.readInt() != 0, source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0, source.readInt() != 0, source.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<RestoreParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RestoreParams> = RestoreParamsCreator()
    }
}
