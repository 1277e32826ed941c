package app.restore

/**
 * A screen that gives the toolbar its title, icon and options menu (0: none).
 */
interface HasTitle : Titled {
    val iconResId: Int

    val menuResId: Int
}
