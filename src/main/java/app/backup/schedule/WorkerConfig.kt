/*
 * Declares WorkerConfig as an empty sealed base class, so Kotlin's sealed-class rules limit where
 * its subclasses can be declared.
 */
package app.backup.schedule

sealed class WorkerConfig
