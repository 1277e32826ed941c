/*
 * Tags resource queries so that they select either additions and changes or deletions.
 */
package analysis

enum class ChangeType {
    ADDED_OR_CHANGED, DELETED
}
