/*
 * Host contract that fragments use to drive navigation. Each screen stack belongs to a
 * NavigationSection, and a null section argument leaves the choice of section to the
 * implementation. Through it, fragments push, replace, pop and clear screens, query the top or
 * root screen, and route loading state, titles, snackbars, errors and dialogs to the host. Several
 * defaulted members reduce to showMessage or showDialogFragment, so an implementation supplies
 * only those two for them.
 */
package com.ralrorel.mobile.ui

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.restore.SelectableItem
import app.backup.model2.BackupInfoMessage.ErrorAction
import app.ui.SnackbarManager.SnackbarMessage as Message
import app.ui.SnackbarManager.QueuedSnackbar as Result

interface FragmentNavigation {

  enum class NavigationSection {
    BACKUPS,
    FILES,
    SETTINGS
  }

  fun getPlaceholderFragmentManager(holder: NavigationSection? = null): FragmentManager?

  fun setLoading(loading: Boolean)

  fun setProgressVisible(visible: Boolean)

  val context: Context

  fun pushFragment(fragment: Fragment, holder: NavigationSection? = null)

  fun replaceFragment(fragment: Fragment, holder: NavigationSection? = null)

  fun showFragmentView(fragment: Fragment, view: View?, holder: NavigationSection?)

  fun setToolbarVisible(visible: Boolean)

  /** Switches to the Settings tab (MainNavigator.switchToAccount, BackupFlowPresenter.openSettings). */
  fun showSettings(refresh: Boolean)

  fun setTitle(title: String)

  /**
   * BaseFragment compares this result by identity to decide whether it is the visible screen.
   */
  fun getTopFragment(holder: NavigationSection? = null): Fragment?

  fun getRootFragment(holder: NavigationSection? = null): RootScreen?

  fun clearStack(holder: NavigationSection? = null)

  fun popFragment(holder: NavigationSection? = null)

  fun handleBack()

  fun showMessage(
    message: Message = Message(),
    onResult: ((Result) -> Unit)? = null
  )

  fun canGoBack(): Boolean

  /** The hosting activity is finishing (Activity.isFinishing). */
  fun isFinishing(): Boolean

  fun showError(throwable: Throwable, tag: String? = null, action: ErrorAction? = null)

  fun showMessageText(message: String) = showMessage(Message(message))

  /**
   * Shows the given dialog through showDialogFragment and registers no callbacks.
   */
  fun setFragmentLifecycleCallbacks(callbacks: androidx.fragment.app.DialogFragment) = showDialogFragment(callbacks)

  /** Shows a dialog over the screens (the host replaces any dialog it shows); callers name it four ways. */
  fun showDialogFragment(dialogFragment: androidx.fragment.app.DialogFragment)

  fun showDialog(dialog: androidx.fragment.app.DialogFragment) = showDialogFragment(dialog)

  fun show(dialog: androidx.fragment.app.DialogFragment) = showDialogFragment(dialog)

  fun showErrorDetails(t: Throwable, message: String?, action: ErrorAction? = null)
}
