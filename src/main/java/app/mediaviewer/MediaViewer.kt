package app.mediaviewer

/**
 * How the media pages react to a tap: CONTROLLER lets a tap on a video's preview reach the page's
 * item handler.
 */
object MediaViewer {

    @JvmStatic
    var controllerType: ControllerType = ControllerType.CONTROLLER
}
