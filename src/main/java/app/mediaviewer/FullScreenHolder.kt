package app.mediaviewer

/**
 * A host (the activity) that can hide its bars so the media viewer fills the screen.
 */
interface FullScreenHolder {
    fun enterFullScreen()
}
