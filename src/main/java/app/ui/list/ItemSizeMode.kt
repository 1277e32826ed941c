package app.ui.list

enum class ItemSizeMode {
    /**
     * When several recycler view elements one below the another
     */
    ITEMS,

    /**
     * Same as [ItemSizeMode.ITEMS], but when item size is same as current item size
     */
    ITEMS_WITH_CURRENT_ITEM_SIZE,

    /**
     * When using recycler view as only block with one configurable size
     */
    SIZE
}
