package restore

import app.model.ResourceKind

/**
 * What a restore can be asked for: a single backed-up item or a whole kind. The selection keeps
 * these, and the restore splits them by their concrete type.
 */
interface RestorableItem {
    fun kind(): ResourceKind
}
