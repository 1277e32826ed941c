package app.backup

/**
 * The DAO of the PeriodicOperation table. The database declares it (Database_Impl lists its
 * converters) but hands out no instance of it.
 */
interface ClassListProvider
