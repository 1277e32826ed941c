/*
 * Base for the app's fragments: it asks App.appComponent() to inject each instance, takes the host
 * as FragmentNavigation in onAttach, logs every lifecycle callback with the instance hash in hex,
 * and records the latest callback in lifecycleState. Activation flows through onActivated and
 * onDeactivated. onResume fires activation for the top fragment of a TheMainActivity host, and
 * onPause fires deactivation for the top fragment of fragmentNavigation. updateActiveState fires
 * either one, but only while the fragment is resumed. Errors and snackbar messages all go to
 * fragmentNavigation, so onAttach must have run with a FragmentNavigation context first.
 */
package com.ralrorel.mobile.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.backups.flow.Navigation
import app.model.BackupKind
import app.model.DeviceClass
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.NetworkException
import app.backup.model3.ItemId as RepositoryObjectId
import app.backup.model2.BackupInfoMessage.ErrorAction
import io.reactivex.exceptions.CompositeException
import logging.Logger
import app.ui.createErrorInfo
import app.ui.SnackbarManager.SnackbarMessage as Message
import app.ui.SnackbarManager.QueuedSnackbar as Result
import app.ui.SnackbarManager.MessageType.ERROR

open class BaseFragment : Fragment(), ErrorHandler {
    lateinit var navigation: Navigation
    /**
     * Set only in onAttach, and only when the context implements FragmentNavigation; otherwise
     * isTopFragment, onPause and every message or error method throw
     * UninitializedPropertyAccessException.
     */
    lateinit var fragmentNavigation: FragmentNavigation

    /**
     * Mirrors the last onActivated or onDeactivated call, so overrides that skip super leave
     * isActive stale.
     */
    private var active: Boolean = false
    protected val isActive: Boolean
        get() = active
    protected val isTopFragment: Boolean
        get() = fragmentNavigation.getTopFragment() == this

    /**
     * Each lazy argument is read once and then cached. requireArguments throws if no bundle was
     * set, and !! throws when the key is missing.
     */
    val destinationItemsIds: Array<String> by lazy { requireArguments().getStringArray("di_ids")!! }
    val machineName by lazy { requireArguments().getString("machine_name")!! }
    /**
     * These nullable casts give null for a missing key, but still throw ClassCastException for a
     * value of another type.
     */
    private val deviceType by lazy { requireArguments().getSerializable("device_type") as DeviceClass? }
    private val archiveType by lazy { requireArguments().getSerializable("archive_type") as BackupKind? }
    val archiveId by lazy { requireArguments().getString("archive_id")!! }
    val migrationArchiveId by lazy { requireArguments().getString("migration_archive_id")!! }
    val sliceId by lazy { requireArguments().getLong("slice_id", -1L) }
    val sourceId by lazy { requireArguments().getString("source_id")!! }
    val name by lazy { requireArguments().getString("name")!! }
    val archiveName by lazy { requireArguments().getString("archive_name")!! }
    val migrationArchiveName by lazy { requireArguments().getString("migration_archive_name")!! }
    /**
     * Unlike the lazy fields above, these getters read the bundle again on every access.
     */
    val diId: String get() = requireArguments().getString("di_id")!!
    val itemId: String get() = requireArguments().getString("item_id")!!
    /**
     * The non-null cast throws when the key is missing.
     */
    val repObjectId: RepositoryObjectId get() = requireArguments().getSerializable("rep_object_id") as RepositoryObjectId
    /**
     * The cast is unchecked, so a list holding other element types fails only where an element is
     * used.
     */
    val repObjectIds: List<RepositoryObjectId> get() = requireArguments().getSerializable("rep_object_ids") as List<RepositoryObjectId>

    /**
     * Stays UN until onViewCreated. After that it holds the latest of the callbacks below and is
     * not reset when the view or the fragment is destroyed.
     */
    private var lifecycleState: LifecycleState = LifecycleState.UN

    init {
        App.appComponent().inject(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Concatenating null prints the text null. For example, a fresh instance with hashCode 255
        // logs onActivityCreated(null):0xff.
        Logger.forTag(javaClass.simpleName).log(
            "onActivityCreated(" + (if (savedInstanceState != null) "savedInstanceState" else null) + "):0x" + hashCode().toString(
                16
            )
        )
    }

    // Only a resumed fragment reacts to being activated or deactivated.
    fun updateActiveState(active: Boolean) {
        if (lifecycleState !== LifecycleState.RESUMED) return
        if (active) {
            // Passing true tells overrides that the call came from updateActiveState rather than
            // from the fragment's own onResume or onPause.
            onActivated(true)
        } else {
            onDeactivated(true)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Logger.forTag(javaClass.simpleName).log("onAttach:0x" + hashCode().toString(16))
        if (context is FragmentNavigation) {
            fragmentNavigation = context
        }

    }

    protected open fun onDeactivated(fromStateChange: Boolean) {
        active = false
    }

    protected open fun onActivated(fromStateChange: Boolean) {
        active = true
    }

    // The context is expected to be present while the fragment is in use.
    override fun getContext(): Context = super.getContext()!!

    /**
     * Builds the text through createErrorInfo using getContext, which throws when the fragment is
     * detached, and shows it as an ERROR snackbar.
     */
    fun showNetworkError(e: NetworkException) {
        showErrorMessage(createErrorInfo(context, e).message)
    }

    override fun showError(t: Throwable, action: ErrorAction?) {
        // Each inner exception is reported on its own, so a CompositeException of two failures
        // produces two host calls, all tagged with the concrete subclass name.
        if (t is CompositeException) {
            for (throwable in t.exceptions) {
                fragmentNavigation.showError(throwable, javaClass.simpleName, action)
            }
        } else {
            fragmentNavigation.showError(t, javaClass.simpleName, action)
        }
    }

    protected fun showErrorMessage(msg: String) {
        fragmentNavigation.showMessage(
            Message(msg, ERROR)
        )
    }

    /**
     * Keeps the Message default type, while showErrorMessage sets ERROR.
     */
    protected fun showMessage(msg: String) {
        showSnackbarMessage(Message(msg))
    }

    protected fun showSnackbarMessage(param: Message, onResult: ((Result) -> Unit)? = null) {
        fragmentNavigation.showMessage(param, onResult)
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.forTag(javaClass.simpleName).log("onDestroy:0x" + hashCode().toString(16))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Logger.forTag(javaClass.simpleName).log("onDestroyView:0x" + hashCode().toString(16))
    }

    override fun onDetach() {
        super.onDetach()
        Logger.forTag(javaClass.simpleName).log("onDetach:0x" + hashCode().toString(16))
    }

    override fun onPause() {
        super.onPause()
        lifecycleState = LifecycleState.PAUSED
        Logger.forTag(javaClass.simpleName).log("onPause:0x" + hashCode().toString(16))
        if (fragmentNavigation.getTopFragment() === this) {
            onDeactivated(false)
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleState = LifecycleState.RESUMED
        Logger.forTag(javaClass.simpleName).log("onResume:0x" + hashCode().toString(16))
        val activity = activity
        // onResume activates a fragment only when its host is a TheMainActivity, while onPause
        // checks fragmentNavigation to deactivate it.
        if (activity is TheMainActivity) {
            if (activity.getTopFragment() === this) {
                onActivated(false)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleState = LifecycleState.STARTED
        Logger.forTag(javaClass.simpleName).log("onStart:0x" + hashCode().toString(16))
    }

    override fun onStop() {
        super.onStop()
        lifecycleState = LifecycleState.STOPPED
        Logger.forTag(javaClass.simpleName).log("onStop:0x" + hashCode().toString(16))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleState = LifecycleState.CREATED
        Logger.forTag(javaClass.simpleName).log(
            "onViewCreated(" + (if (savedInstanceState != null) "savedInstanceState" else null) + "):0x" + hashCode().toString(
                16
            )
        )
    }

    /**
     * UN is the state before onViewCreated; each other value names the callback that last set it.
     */
    enum class LifecycleState {
        UN, CREATED, STARTED, RESUMED, PAUSED, STOPPED
    }
}
