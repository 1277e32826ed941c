package com.ralrorel.mobile.domain.storage

import android.content.Context
import androidx.room.Room
import app.archive.DatabaseMigrations
import app.backup.model.DestinationEntity
import app.di.DestinationType
import io.reactivex.schedulers.Schedulers
import metadata.Params

/** Opens the database the way App does (same name, migrations and fallback), on the test thread. */
fun openDatabase(context: Context): Database =
    Room.databaseBuilder(context, Database::class.java, "Storage.db")
        .addMigrations(DatabaseMigrations.firstMigration())
        .addMigrations(DatabaseMigrations.secondMigration())
        .addMigrations(DatabaseMigrations.thirdMigration())
        .fallbackToDestructiveMigration()
        .allowMainThreadQueries()
        .build()
        .withScheduler(Schedulers.trampoline())

/** Rows of the other tables need their destination first (foreign keys). */
fun Database.addDestination(id: String, type: DestinationType = DestinationType.CLOUD): DestinationEntity =
    DestinationEntity(id, "archive-$id", type, "https://$id.example", Params(mutableMapOf("name" to "n-$id")))
        .also { resourceDao.save(it) }

/** How many rows the app keeps in [table] (a Room table: Destinations, Backups, ...). */
fun storedRows(context: Context, table: String): Int {
    val db = openDatabase(context)
    try {
        return db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getInt(0) }
    } finally {
        db.close()
    }
}
