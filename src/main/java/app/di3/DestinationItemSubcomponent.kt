package app.di3

import app.contactdetails.ContactDetailsPresenter
import app.contacts.ContactsFragment
import app.media.MediaListPresenter
import app.mediaviewer.MediaViewerPresenter
import app.messages.MessagesListFragment
import app.messages.ThreadsListFragment2
import app.player.PhotoFragment
import app.qrscanner.DiscoverPresenter
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudRegisterPresenter
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudResetPasswordPresenter

/**
 * Injection for screens and presenters that work on one destination. It is obtained from
 * ApplicationComponent.plus, so each instance is tied to the
 * DestinationItemHolder passed there.
 */
interface DestinationItemSubcomponent {
    fun inject(presenter: MediaListPresenter)

    fun inject(presenter: DiscoverPresenter)

    fun inject(fragment: PhotoFragment)

    fun inject(presenter: ContactDetailsPresenter)

    fun inject(fragment: MessagesListFragment)

    fun inject(fragment: ThreadsListFragment2)

    fun inject(presenter: MediaViewerPresenter)

    fun inject(fragment: ContactsFragment)

    fun inject(presenter: CloudResetPasswordPresenter)

    fun inject(presenter: CloudRegisterPresenter)
}
