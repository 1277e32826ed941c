package browse

/** A browse screen that asks the activity to show its restore button. */
interface RestoreButtonHost {
    val isRestoreButtonVisible: Boolean
}
