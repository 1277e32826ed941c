/*
 * Defines four operation states: none, an unfinished manual operation, and after an automatic or a
 * manual one.
 */
package app.operation2

enum class OperationState {
    NONE, UNFINISHED_MANUAL_OPERATION, AFTER_AUTOMATIC_OPERATION, AFTER_MANUAL_OPERATION
}
