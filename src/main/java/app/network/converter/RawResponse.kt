package app.network.converter

/**
 * Annotation for a function that returns an object that ought not be validated.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class RawResponse
