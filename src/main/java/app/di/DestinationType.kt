package app.di

/**
 * Where a destination keeps its backups: a cloud account or a desktop computer on the local
 * network. BackupConverters stores CLOUD as 1 and LOCAL as 2.
 */
enum class DestinationType {
    CLOUD, LOCAL
}
