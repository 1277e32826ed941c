/*
 * FileNode whose bytes open as an InputStream; openStream may throw NotFoundException.
 */
package app.backup.model3

import com.ralrorel.mobile.domain.exception.NotFoundException

import java.io.InputStream

interface FileContent: FileNode {
    override fun getSize(): Long

    @Throws(NotFoundException::class)
    fun openStream(): InputStream
}
