/*
 * Thrown when an id collected during the scan was never loaded.
 */
package analysis

internal class ResourceRemovedException(id: String) : Exception("Resource with id $id was removed during analysis")
