package app.selection

/** A [SelectionView] under the name its screens use. */
interface SelectableItemsView : SelectionView
