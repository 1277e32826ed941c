/*
 * Abstract presenter base for restore fragments. It adds no members and only fixes
 * RestoreSelectionPresenter's type parameters, so the view must be both an ErrorHandler and a
 * SelectionView.
 */
package app.restore.ui

import app.model.ResourceKind
import app.selection.SelectableItem
import app.selection.SelectableItemsView
import app.selection.SelectionView
import com.ralrorel.mobile.ui.ErrorHandler
import com.ralrorel.mobile.ui.RestoreSelectionPresenter

/**
 * Both resourceKinds and isDesktopBrowse are passed straight to the superclass; isDesktopBrowse
 * defaults to false.
 */
abstract class RestorePresenterBase<V, VH : SelectableItem>(resourceKinds: Set<ResourceKind>, isDesktopBrowse: Boolean = false)
    : RestoreSelectionPresenter<VH, V>(resourceKinds, isDesktopBrowse)
    where V : ErrorHandler, V : SelectionView
