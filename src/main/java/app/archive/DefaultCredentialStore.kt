/*
 * Uses EncryptedCredentialStore unchanged, passing its id, database and context straight through.
 */
package app.archive

import android.content.Context
import com.ralrorel.mobile.domain.storage.Database

class DefaultCredentialStore(_id: String, _database: Database, context: Context) :
    EncryptedCredentialStore(
        _id,
        _database,
        context,
    )
