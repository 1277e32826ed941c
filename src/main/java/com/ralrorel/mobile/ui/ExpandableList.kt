package com.ralrorel.mobile.ui

interface ExpandableList {
    val selectedPosition: Int

    val expandMode: ExpandMode?

    /**
     * @return Indicator whether expanded or not
     */
    val isExpanded: Boolean

    val isCollapsible: Boolean

    val isSelectable2: Boolean

    /**
     * @param isExpanded indicate if the group should be expanded or not
     */
    fun setAllExpanded(isExpanded: Boolean)

    val itemCount: Int

    /**
     * Values that expandMode can report. expandMode itself may also be null.
     */
    enum class ExpandMode {
        DO_NOT_CARE, COLLAPSE, EXPAND, FLAT
    }
}
