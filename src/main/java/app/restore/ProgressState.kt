/*
 * The modes a progress indicator can show: hidden, progress, progress with title, or title.
 */
package app.restore

enum class ProgressState {
    HIDDEN,
    PROGRESS,
    PROGRESS_TITLE,
    TITLE
}
