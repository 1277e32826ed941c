/*
 * Lists the three choices a row can carry, dispatched in onListItemClick.
 */
package app.backup.found

enum class ResolveType {
    CONTINUE_EXISTING, DELETE_AND_CREATE_NEW, BROWSE
}
