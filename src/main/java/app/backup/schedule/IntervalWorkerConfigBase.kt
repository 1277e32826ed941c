package app.backup.schedule

/**
 * Defines the properties and specifications about the constraints of the selected task. Depending
 * on which kind of task type is chosen, additional necessary configuration elements can be defined
 * (or not allowed).
 */
sealed class IntervalWorkerConfigBase : WorkerConfig()
