/*
 * Defines the sealed base for all item keys declared in this package.
 */
package desktop.archive

import app.backup.model3.ItemId

sealed class ResourceId2 : ItemId
