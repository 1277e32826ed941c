/*
 * Base presenter for destination login screens. create() writes the destination id, origin, login
 * type and create type into an arguments Bundle, and typed getters read them back. Login work runs
 * as disposables registered under step tags, so isLoginInProgress and cancelAllLoginSteps can
 * query and cancel it by tag.
 */
package app.destination.login

import android.os.Bundle
import app.archive2.DestinationDiscovery
import app.backups.flow.DestinationInfo
import app.backups.flow.LoginAwareScenario
import app.di.Destination
import app.restore.TaggedBaseView
import app.views.ReturnTarget

abstract class DestinationLoginPresenter<V : DestinationLoginView, SC : LoginAwareScenario> :
    TaggedBaseView<V, SC>() {

    companion object DestinationArgs {
        private const val DESTINATION_ID = "di_id"
        private const val ORIGIN = "origin"
        private const val LOGIN_TYPE = "login_type"
        private const val CREATE_TYPE = "create_type"

        private const val LOGIN_STEP_1_TAG = "LOGIN_STEP_1_TAG"
        private const val LOGIN_STEP_2_TAG = "LOGIN_STEP_2_TAG"
        private const val LOGIN_STEP_3_TAG = "LOGIN_STEP_3_TAG"

        /**
         * The keys are private, so this is the only way to build arguments the getters can read;
         * loginType and createType are stored as Serializable and cast back on read.
         */
        fun create(
            id: String,
            origin: String,
            loginType: ReturnTarget,
            createType: DestinationDiscovery.DiscoveryStatus
        ) = Bundle().apply {
            putString(DESTINATION_ID, id)
            putString(ORIGIN, origin)
            putSerializable(LOGIN_TYPE, loginType)
            putSerializable(CREATE_TYPE, createType)
        }
    }

    abstract fun authActionError(throwable: Throwable)

    /** The arguments create() built. */
    private val args: Bundle
        get() = requireArguments()

    /**
     * A missing origin reads as an empty string rather than null.
     */
    protected fun getOrigin() = args.getString(ORIGIN) ?: ""

    /**
     * Throws if the key is absent, since null cannot be cast to the non-null type.
     */
    protected fun getLoginType() = args.getSerializable(LOGIN_TYPE) as ReturnTarget

    protected fun getCreateType() =
        args.getSerializable(CREATE_TYPE) as DestinationDiscovery.DiscoveryStatus

    protected fun isLoginInProgress() =
        hasTag(LOGIN_STEP_1_TAG)
                || hasTag(LOGIN_STEP_2_TAG)
                || hasTag(LOGIN_STEP_3_TAG)

    /**
     * Builds the DestinationInfo on the io scheduler and delivers it on the main thread; the
     * step-3 tag keeps isLoginInProgress true until doFinally clears it after success or error.
     */
    fun afterSuccessLogin(
        destinationItem: Destination,
        type: ReturnTarget
    ) {
        addDisposable(
            LOGIN_STEP_3_TAG, io.reactivex.Single.fromCallable {
                DestinationInfo(
                    destinationItem.id,
                    destinationItem.name,
                    null,
                    destinationItem.destinationInfo.getBackupInfo()
                )
            }.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally { clearTag(LOGIN_STEP_3_TAG) }
                .subscribe(
                    { info -> scenario.onLoginSuccess(info, type, false) },
                    ::authActionError
                ))
    }

    /**
     * True if any one value differs, e.g. the same id and types with a new origin still counts as
     * changed.
     */
    fun isDestinationChanged(
        destinationId: String,
        origin: String,
        loginType: ReturnTarget,
        createType: DestinationDiscovery.DiscoveryStatus
    ): Boolean {
        return getDiId() != destinationId
                || getOrigin() != origin
                || getLoginType() != loginType
                || getCreateType() != createType
    }

    protected fun cancelAllLoginSteps() {
        clearTag(LOGIN_STEP_1_TAG)
        clearTag(LOGIN_STEP_2_TAG)
        clearTag(LOGIN_STEP_3_TAG)
    }

    fun requestDestinationSwitch(destinationItemId: String, type: ReturnTarget) {
        scenario.onDeleteArchive2(destinationItemId, type)
    }

    /**
     * Steps are cancelled only when the instance is not retained, so a retained presenter keeps
     * its login work across view recreation.
     */
    override fun destroyView(retainInstance: Boolean) {
        if (!retainInstance) {
            cancelAllLoginSteps()
        }
        super.destroyView(retainInstance)
    }
}
