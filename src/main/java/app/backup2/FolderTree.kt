/*
 * Mirrors a local tree of media folders onto the server. Callers first add every needed path with
 * ensurePath, then call deleteFolders once, which walks down from the root. At each level it
 * deletes remote folders whose ids are not local child names, creates the local children, stores
 * each returned children link and recurses.
 */
package app.backup2

import app.api.EntityApi
import app.destination.cloud.executeChecked
import app.destination.cloud.executeForBody
import app.destination.cloud.forEachPage
import app.media2.MediaRoot
import app.sync.toJsonArray
import app.wrm.api.ResourceApi
import com.ralrorel.mobile.domain.serialization.wrm.MediaResourceMapper
import com.ralrorel.mobile.domain.wrm.entity.ResourceId
import java.net.URI

class FolderTree(
  private val browsingApi: EntityApi,
  private val backupApi: ResourceApi,
  private val root: MediaRoot,
  foldersUri: URI
) {
  /**
   * The root node only holds the top folders URI; its empty id becomes the parentId of first-level
   * folders.
   */
  private val rootFolder = FolderNode("", "").apply { this.foldersUri = foldersUri }

  fun deleteFolders() {
    rootFolder.syncSubtree()
  }

  fun ensurePath(parentPath: List<String>) {
    val mediaPath = (listOf(this.root.path.name) + MediaResourceMapper.parseRootPath(parentPath).second)
    rootFolder.attachPath(mediaPath)
  }

  private fun FolderNode.attachPath(path: List<String>) {
    var current = this
    for (s in path) {
      // getOrPut reuses existing nodes, so remainders [a, b] and [a, c] share one node a.
      val newChild = current.children.getOrPut(s) { FolderNode(s, current.id) }
      current = newChild
    }
  }

  private inner class FolderNode(val id: String, private val parentId: String) {
    val children = HashMap<String, FolderNode>()
    lateinit var foldersUri: URI

    // Removes remote folders that are not known locally, then creates the known ones and recurses into them.
    fun syncSubtree() {
      val deleteIds = mutableListOf<String>()
      forEachPage(
        baseUri = foldersUri,
        collectionRetriever = { browsingApi.getBareResources(it.toString(), false).executeForBody() },
        consumer = { deleteIds += it.map { e -> e.id } subtract this.children.keys },
      )

      if (deleteIds.isNotEmpty()) backupApi.performAction(foldersUri.toString(), "delete", deleteIds.map { ResourceId(it) }).executeChecked()

      // Leaf nodes stop here, after their remote leftovers are deleted.
      if (children.isEmpty()) return

      val rootPath = root.path.toString()
      val childrenJson = toJsonArray(children.values.map {
        MediaResourceMapper.buildFolderJson(it.id, it.parentId, rootPath)
      })

      for (entity in backupApi.fetchResources(foldersUri.toString(), childrenJson).executeForBody()) {
        // Every created entity's id must match a child name; a child missing from the reply keeps
        // foldersUri unset, which fails when the recursion reads it.
        children[entity.id]!!.foldersUri = foldersUri.resolve(entity["children"])
      }

      children.values.forEach(FolderNode::syncSubtree)
    }

    override fun toString() = "Node $id with parent $parentId"
  }
}
