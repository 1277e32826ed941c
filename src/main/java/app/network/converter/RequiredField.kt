package app.network.converter

/**
 * Annotation for properties that must not be null.
 * If the annotation is absent, the property is considered optional.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequiredField
