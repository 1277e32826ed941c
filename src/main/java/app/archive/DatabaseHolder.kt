/*
 * Wraps a Database instance in a holder that exposes no members.
 */
package app.archive

import com.ralrorel.mobile.domain.storage.Database

class DatabaseHolder (
    private val database: Database
)
