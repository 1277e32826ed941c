/*
 * Classifies an error as intermittent or permanent.
 */
package backup.protection

enum class ErrorKind {
    INTERMITTENT,
    PERMANENT
}
