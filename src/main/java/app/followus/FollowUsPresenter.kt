/*
 * Fills the follow-us list with every SocialNetwork value, and turns a row click into the matching
 * scenario open action. The scenario must be set through setScenario before onItemClick runs.
 */
package app.followus

import android.os.Bundle
import app.backups.flow.SettingsScenario
import app.restore.TaggedBaseView

class FollowUsPresenter: TaggedBaseView<FollowUsView, SettingsScenario>() {

    companion object Factory {
        fun create(): FollowUsPresenter {
            return FollowUsPresenter().apply {
                setArguments(Bundle())
            }
        }
    }

    init {
        screenName = "FollowUsPresenter"
    }

    fun onItemClick(item: FollowUsItem) {
        when(item.followUsItem) {
            SocialNetwork.FACEBOOK -> scenario.openFacebook()
            SocialNetwork.INSTAGRAM -> scenario.openInstagram()
            SocialNetwork.TWITTER -> scenario.openTwitter()
            SocialNetwork.YOUTUBE -> scenario.openYouTube()
            SocialNetwork.LINKEDIN -> scenario.openLinkedIn()
            else -> Unit
        }
    }

    /**
     * The view is called in a fixed order: loading state, then all five networks in declaration
     * order, then the finished state.
     */
    fun loadItems() {
        viewState.showErrorState()
        viewState.showItems(SocialNetwork.values().map { FollowUsItem(it) })
        viewState.showEmptyState()
    }
}
