/*
 * Enumerates three controller kinds, with NONE meaning no controller.
 */
package app.mediaviewer

enum class ControllerType {

    TOOLBAR_CONTROLLER, CONTROLLER, NONE
}
