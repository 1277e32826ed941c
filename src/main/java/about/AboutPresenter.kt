/*
 * Supplies the About screen's data and routes row taps to the settings scenario. populate() pushes
 * fixed version and build strings and a release time formatted for the device's default locale. It
 * then shows loading, builds four rows, and asks the view to show them and update its layout.
 * onItemClick maps each row type to a single scenario call, so the scenario must be set before any
 * tap, as the fragment does in initPresenter.
 */
package about

import android.os.Bundle
import com.ralrorel.cyberb2c.R
import app.backups.flow.SettingsScenario
import app.restore.TaggedBaseView
import java.text.DateFormat
import java.util.Date
import java.util.LinkedList

class AboutPresenter : TaggedBaseView<AboutView, SettingsScenario>() {
    init {
        screenName = "AboutPresenter"
    }

    fun populate() {
        viewState.setVersion("6.3.1.1643")
        viewState.setBuild("1643")
        // Uses the default locale's MEDIUM date and time style, so the text differs between
        // devices.
        val dateFormat: DateFormat = DateFormat.getDateTimeInstance()
        val releaseDate = dateFormat.format(Date(1698136624256L))
        viewState.setReleased(releaseDate.toString())
        // Shows loading in the footer before the rows are added by showItems below.
        viewState.refreshItems()
        // The order in which rows are added here does not matter, because the adapter's SortedList
        // orders them by type id.
        val items: MutableList<AboutItem> = LinkedList<AboutItem>()

        // Only the help row shows the end image; the other rows keep the default false.
        val helpItem: AboutItem = AboutItem(AboutItemType.HELP)
        helpItem.isEndImageVisible = true
        helpItem.titleRes = R.string.about_item_help
        items.add(helpItem)
        val licenseAgreement: AboutItem = AboutItem(AboutItemType.LICENSE_AGREEMENT)
        licenseAgreement.titleRes = R.string.about_item_license_agreement
        items.add(licenseAgreement)
        val legalInformation: AboutItem = AboutItem(AboutItemType.LEGAL_INFORMATION)
        legalInformation.titleRes = R.string.about_item_legal_information
        items.add(legalInformation)
        val followUs: AboutItem = AboutItem(AboutItemType.FOLLOW_US)
        followUs.titleRes = R.string.about_item_follow_us
        items.add(followUs)

        // updateAboutLayout must run after showItems, because it reads adapter.isEmpty to choose
        // the frame constraint and list visibility.
        viewState.showItems(items)
        viewState.updateAboutLayout()
    }

    fun onItemClick(aboutListItem: AboutItem) {
        when (aboutListItem.type) {
            AboutItemType.HELP -> {
                scenario.openHelp()
            }

            AboutItemType.OTHER_APPS -> {
                scenario.openOtherApps()
            }

            AboutItemType.LICENSE_AGREEMENT -> {
                scenario.openLicenseAgreement()
            }

            AboutItemType.LEGAL_INFORMATION -> {
                scenario.openLegalInformation()
            }

            AboutItemType.FOLLOW_US -> {
                scenario.openSettingsScreen()
            }
        }
    }

    companion object {
        fun newInstance(): AboutPresenter {
            val presenter = AboutPresenter()
            presenter.arguments = Bundle()
            return presenter
        }
    }
}
