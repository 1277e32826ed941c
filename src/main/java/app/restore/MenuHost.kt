package app.restore

/** A screen that hosts the toolbar menu of the screens shown inside it. */
interface MenuHost
