package app.photoviewer

import android.os.Bundle
import app.backups.flow.FilesScenario
import app.mediaviewer.BaseViewFragment
import app.mediaviewer.MediaDetailFragment
import app.player.PhotoFragment

/**
 * A photo page of the media viewer: the base page's preview, with the same presenter as a video
 * page and nothing to play.
 */
class PhotoViewFragment : BaseViewFragment<PhotoFragment, Any>() {

    override fun initPresenter() {
        val presenter = PhotoFragment.newInstance(diId)
        presenter.attachScenario(navigation.getScenario(FilesScenario::class.java, context, fragmentNavigation))
        this.presenter = presenter
    }

    companion object {

        fun newInstance(destinationId: String, position: Int, dataHolder: MediaDetailFragment.MediaItemsSource): PhotoViewFragment {
            return PhotoViewFragment().apply {
                arguments = Bundle().apply {
                    putString("di_id", destinationId)
                    putString("EXTRA_THUMBNAIL", dataHolder.getContentAt(position))
                    putString("EXTRA_CONTENT", dataHolder.getContentAt(position))
                    putSerializable("EXTRA_MEDIA_TYPE", dataHolder.getTypeAt(position))
                    putInt("EXTRA_POSITION", position)
                }
            }
        }
    }
}
