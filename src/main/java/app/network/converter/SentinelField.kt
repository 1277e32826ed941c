package app.network.converter

/**
 * Annotation for a field with a sentinel value.
 * The current implementation is based on the toString representation of the placeholder value.
 *
 * @param sentinelValue the string representation that marks the field as missing
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class SentinelField(val sentinelValue: String = "")
