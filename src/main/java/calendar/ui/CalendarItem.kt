package calendar.ui

import app.model.ResourceKind
import com.ralrorel.mobile.domain.restore.RestorableRepositoryObject
import app.backup.model3.Disk
import app.selection.SelectableItem

class CalendarItem(private val calendar: Disk) :
    SelectableItem(restorable = RestorableRepositoryObject(calendar.itemId, ResourceKind.Calendars)) {
    /**
     * Key comes from the id's hash; the adapter matches and compares rows by it.
     */
    val key = (restorable as RestorableRepositoryObject).repositoryObject.hashCode()
    /**
     * Null path or label becomes an empty string, so sorting and display never see null.
     */
    val name: String = calendar.path ?: ""
    val description: String = calendar.label ?: ""
    /** The user's choice; isSelected (of SelectableItem) marks a header row. */
    var isChecked: Boolean = false
    /** Header rows are not selectable. */
    var selectableRow: Boolean = true

    override fun selectable(): Boolean = selectableRow

}
