/*
 * Identifiable item source whose files are listed in batches per RetrievalStrategy.
 */
package app.backup.model3

interface FileSource: ItemSource, Identifiable {
    fun listFiles(retrievalStrategy: RetrievalStrategy): Sequence<List<FileNode>>
}
