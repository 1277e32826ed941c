/*
 * Bottom sheet that offers pause choices for one destination: a short pause, a long pause, a stop,
 * or cancel. newInstance stores the destination id in the fragment arguments. onViewCreated finds
 * the list presenter through the hosting activity and forwards each button click to it, passing
 * that id and this fragment.
 */
package app.backups.composite

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.restore.PresenterHost
import com.ralrorel.cyberb2c.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PauseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    companion object {
        private val TAG = "PauseBottomSheetDialogFragment"

        fun getTag(): String = TAG

        fun newInstance(id: String): PauseBottomSheetDialogFragment {
            val fragment = PauseBottomSheetDialogFragment()
            val args = Bundle()
            // Arguments survive recreation of the fragment, so the id is still present after a
            // configuration change.
            args.putString("di_id", id)
            fragment.setArguments(args)
            fragment.setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_pause_bottom_sheet_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hosting activity must implement PresenterHost, or this cast throws.
        val scope = getActivity() as PresenterHost
        val presenter =
            scope.findScreen(CompositeBackupsListPresenter.presenterName) as CompositeBackupsListPresenter?

        if (presenter != null) {
            // If no presenter is found, no listeners are set and the buttons do nothing. The id
            // must be present, and newInstance puts it there.
            val id = requireArguments().getString("di_id")!!
            view.findViewById<View>(R.id.pause_to_hours).setOnClickListener {
                presenter.onShortPauseClick(id, this)
            }
            view.findViewById<View>(R.id.pause_to_day).setOnClickListener {
                presenter.onLongPauseClick(id, this)
            }
            view.findViewById<View>(R.id.pause_at_all).setOnClickListener {
                presenter.onStopClick(id, this)
            }
            view.findViewById<View>(R.id.cancel_button).setOnClickListener {
                presenter.onPauseCancelClick(this)
            }
        }
    }
}
