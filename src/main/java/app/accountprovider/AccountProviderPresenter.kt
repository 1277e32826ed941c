/*
 * Loads the brand data of the current destination and turns its non-empty fields into list rows,
 * and sends row clicks to the SettingsScenario. One load at a time is tracked under
 * "GET_ACCOUNT_INFO_TAG": updateList adds the tag, and doFinally clears it and hides loading. A
 * refresh while the tag is present only shows loading again. Data flows from source(), which
 * resolves the destination by id, through BrandMapper on the io scheduler, to row building on the
 * main thread.
 */
package app.accountprovider

import android.os.Bundle
import app.accountprovider.ProviderType.INTERNET
import app.accountprovider.ProviderType.LEGAL_INFORMATION
import app.accountprovider.ProviderType.PHONE
import app.accountprovider.ProviderType.SUPPORT
import app.backup.model2.toHostAndPath
import app.backups.flow.SettingsScenario
import app.di.Destination
import app.restore.TaggedBaseView
import com.ralrorel.cyberb2c.R
import java.util.LinkedList
import io.reactivex.Single as t_2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AccountProviderPresenter : TaggedBaseView<AccountProviderView, SettingsScenario>() {

    override fun destroyView(retainInstance: Boolean) {
        super.destroyView(retainInstance)
        // Without a retained instance the tag is dropped, so a later refresh starts a new load
        // instead of only showing loading.
        if (!retainInstance)
            clearTag("GET_ACCOUNT_INFO_TAG")
    }


    private fun loadOrRefresh(){
        // The tag means a load is still running, for example after the view is recreated with a
        // retained presenter, so only the spinner returns and no second request starts.
        if(hasTag("GET_ACCOUNT_INFO_TAG")){
            viewState.showLoading()
        }else{
            updateList()
        }
    }

    private fun source(): Destination {
        return destinationManager.getDestinationById(getDiId())
    }

    /**
     * Runs from doFinally after success and after error alike.
     */
    private fun resetLoadingState() {
        clearTag("GET_ACCOUNT_INFO_TAG")
        viewState.hideLoading()
    }

    fun refresh(){
        loadOrRefresh()
    }

    fun onItemClick(item: ProviderItem) {
        when (item.type) {
            // The phone number is passed to the scenario unchanged.
            PHONE -> scenario.dialPhone(item.description)
            INTERNET, SUPPORT, LEGAL_INFORMATION -> {
                // toHostAndPath returns a nullable value; when it is null nothing opens.
                val url: String? = item.description.toHostAndPath()
                url?.let { scenario.openUrl(it) }
            }
        }
    }

    fun updateList() {
        viewState.showLoading()
        // fromCallable defers the destination lookup until subscription, so it runs on the io
        // thread.
        val subscription = t_2.fromCallable { source() }
                .map(BrandMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { resetLoadingState() }
                .subscribe({ value ->
                    fun String?.isNotNullOrEmpty(): String? = this.takeIf { !it.isNullOrEmpty() }

                    val items: MutableList<ProviderItem> = LinkedList<ProviderItem>()

                    // If the brand is absent the list stays empty but is still shown. Example: a
                    // brand with only a phone and terms URL yields two rows, PHONE then
                    // LEGAL_INFORMATION.
                    value.value?.let {
                        it.supportPhone.isNotNullOrEmpty()?.let { number ->
                            items.add(ProviderItem(PHONE).apply {
                                iconRes = R.drawable.ic_call_24px
                                titleRes = R.string.account_provider_phone_title
                                description = number
                            })
                        }
                        it.homeUrl.isNotNullOrEmpty()?.let { url ->
                            items.add(ProviderItem(INTERNET).apply {
                                iconRes = R.drawable.ic_site_24px
                                titleRes = R.string.account_provider_home_url_title
                                description = url
                            })
                        }
                        it.supportUrl.isNotNullOrEmpty()?.let { url ->
                            items.add(ProviderItem(SUPPORT).apply {
                                iconRes= R.drawable.ic_information_24px
                                titleRes = R.string.account_provider_support_url_title
                                description = url
                            })
                        }
                        it.termsUrl.isNotNullOrEmpty()?.let { url ->
                            items.add(ProviderItem(LEGAL_INFORMATION).apply {
                                iconRes = R.drawable.ic_legal_24px
                                titleRes = R.string.account_provider_terms_url_title
                                description= url
                                // The terms row shows only its title and divider, though the URL
                                // is kept for the click.
                                isDescriptionVisible = false
                                isVisible = true
                            })
                        }
                    }

                    viewState.showAccountProviders(items)

                }, { t ->
                    viewState.showError(t)
                })

        // Registering under the tag is what makes loadOrRefresh see this load as in progress.
        addDisposable("GET_ACCOUNT_INFO_TAG", subscription)
    }

    companion object {
        fun newInstance(destinationId: String): AccountProviderPresenter {
            return AccountProviderPresenter().apply {
                arguments = Bundle().apply {
                    putString("di_id", destinationId)
                }
            }
        }
    }

    init {
        // Set once when the presenter is constructed.
        screenName = "AccountProviderPresenter"
    }
}
