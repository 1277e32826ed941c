package app.di3

import app.contactdetails.ContactDetailsPresenter
import app.contacts.ContactsFragment
import app.items.ItemsListFragment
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
 * ApplicationComponent.createDestinationItemComponent, so each instance is tied to the
 * DestinationItemHolder passed there.
 */
interface DestinationItemSubcomponent {
    fun injectMediaListPresenter(presenter: MediaListPresenter)

    fun injectDiscoverPresenter(presenter: DiscoverPresenter)

    fun injectPhotoFragment(fragment: PhotoFragment)

    fun injectContactDetailsPresenter(presenter: ContactDetailsPresenter)

    fun injectMessagesListFragment(fragment: MessagesListFragment)

    fun injectThreadsListFragment(fragment: ThreadsListFragment2)

    fun injectMediaViewerPresenter(presenter: MediaViewerPresenter)

    fun injectItemsListFragment(fragment: ItemsListFragment)

    fun injectContactsFragment(fragment: ContactsFragment)

    fun injectCloudResetPassword(presenter: CloudResetPasswordPresenter)

    fun injectCloudLogin(presenter: CloudRegisterPresenter)
}
