/*
 * Base fragment that binds itself as the view of a presenter and passes lifecycle events on to it.
 * In onAttach, the host activity is cast to RestoreView, TitleUpdater and PresenterHost,
 * initPresenter creates the presenter, and this fragment is bound as its view. After that,
 * onViewCreated, onStart, onStop and onDestroy call createView, startView, stopView and
 * destroyView in turn. Progress dialogs are passed on to a BaseActivity host.
 */
package com.ralrorel.mobile.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import app.restore.BaseActivity
import app.restore.RestoreView
import app.restore.PresenterHost
import app.backup.model2.BackupInfoMessage.ErrorAction
import app.restore.ScreenView

abstract class AbsPresenterFragment<P : ScreenView<V>, V : PresenterView> : BaseFragment(),
    PresenterView {
    lateinit var presentersHolder: PresenterHost
        private set

    protected lateinit var restoreMainView: RestoreView

    protected lateinit var titleHolder: TitleUpdater
    protected val titleUpdater: TitleUpdater get() = titleHolder

    lateinit var presenter: P

    abstract fun initPresenter()
    /**
     * The host must implement all three interfaces, or the casts throw ClassCastException.
     * initPresenter must assign presenter before bindViewState runs, because reading an unset
     * lateinit throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        restoreMainView = context as RestoreView
        titleHolder = context as TitleUpdater
        presentersHolder = context as PresenterHost
        initPresenter()
        presenter.bindViewState(this as V)
    }

    override fun onActivated(activated: Boolean) {
        super.onActivated(activated)
        titleHolder.updateTitle()
    }

    override fun showError(t: Throwable, explicit: ErrorAction?) {
        super.showError(t, explicit)
    }

    /**
     * Dismisses any progress dialog of the host activity when the fragment pauses.
     */
    override fun onPause() {
        dismissProgressDialog()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        presenter.startView()
    }

    override fun onStop() {
        super.onStop()
        presenter.stopView()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroyView(fragmentNavigation.isFinishing())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.createView()
    }

    /**
     * Only a BaseActivity host shows or dismisses progress; with any other host these calls do
     * nothing.
     */
    protected open fun dismissProgressDialog() {
        val activity = this.activity
        if (activity is BaseActivity) {
            activity.dismissProgress()
        }
    }

    protected fun showProgressDialog(message: String, onCancelListener: DialogInterface.OnCancelListener) {
        val activity = this.activity
        if (activity is BaseActivity) {
            activity.showProgress(message, onCancelListener)
        }
    }
}
