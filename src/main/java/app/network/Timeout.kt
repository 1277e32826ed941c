/*
 * A runtime-visible function annotation whose value TimeoutInterceptor applies as milliseconds.
 */
package app.network

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Timeout(
    val value: Int
)
