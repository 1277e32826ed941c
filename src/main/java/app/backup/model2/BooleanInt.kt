package app.backup.model2

/** 1 for true and 0 for false, for counting flags. */
fun Boolean.toInt(): Int = if (this) 1 else 0
