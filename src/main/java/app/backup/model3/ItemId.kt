/*
 * Marker interface for item identifiers; it extends Serializable and adds no members.
 */
package app.backup.model3

import java.io.Serializable

interface ItemId: Serializable
