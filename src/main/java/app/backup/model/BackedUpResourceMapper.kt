/*
 * Builds a BackedUpResourceEntity from a ResourceEntity, and throws NullPointerException unless
 * both hash and serverItemId are set.
 */
package app.backup.model

fun toBackedUpResourceEntity(entity: ResourceEntity): BackedUpResourceEntity {
    return BackedUpResourceEntity(
        destinationItemId = entity.destinationItemId,
        id = entity.resourceId,
        type = entity.type,
        hash = entity.hash!!,
        serverItemId = entity.serverItemId!!,
    )
}
