/*
 * Resolves the destination item named by the "di_id" argument and builds a user-agent string from
 * the injected device info; VideoFragment creates an instance as its presenter and calls both.
 */
package app.player

import android.os.Bundle

import javax.inject.Inject

import com.ralrorel.mobile.App

import app.backups.flow.FilesScenario
import app.mediaviewer.BaseMediaFragment
import app.glide.DestinationItemHolder

import device.DeviceInfo as AndroidDevice

class PhotoFragment : BaseMediaFragment<Any, FilesScenario>() {

    @Inject
    lateinit var androidDevice: AndroidDevice

    fun getUserAgent(): String {
        return "$androidDevice, 6.3.1.1643"
    }

    /**
     * The lookup and the item-scoped injection run only when no item is held or its id differs
     * from getDiId(), so func runs with a matching destinationItem.
     */
    fun loadPhoto(func: () -> Unit) {
        if (!hasDestinationItem() || destinationItem.id != getDiId()) {
            destinationItem = destinationManager.getDestinationById(getDiId())
            App.appComponent.plus(DestinationItemHolder(destinationItem)).inject(this)
        }
        func.invoke()
    }

    companion object {

        fun newInstance(destinationId: String): PhotoFragment {
            return PhotoFragment().apply {
                arguments = Bundle().apply {
                    putString("di_id", destinationId)
                }
            }
        }
    }
}
