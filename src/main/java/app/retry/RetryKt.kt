/*
 * Runs a Retrofit call synchronously with retries and turns failures into the domain's exceptions.
 * retry and retryForBody both go through retryForResponse, which executes a fresh clone of the
 * call on each attempt within a 60-second deadline. retryForBody also rejects a null body.
 */
package app.retry

import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.exception.MissingResponseBodyException
import com.ralrorel.mobile.domain.exception.NetworkException
import endpoint.EndpointType
import retrofit2.Call as b_2
import retrofit2.Response as s_2
import java.io.IOException
import logging.Logger

val retryableStatusCodes: Set<Int> = setOf(502, 503, 504)

fun <R> b_2<R>.retry() {
    retryForResponse()
}

fun <R> b_2<R>.retryForBody(): R {
    val response = retryForResponse()
    return response.body() ?: throw MissingResponseBodyException(EndpointType.INFRASTRUCTURE, response)
}

// Retries 502-504 responses until the deadline and other network or server errors up to 3 times,
// doubling the delay between attempts.
private fun <R> b_2<R>.retryForResponse(): s_2<R> {
    // Counts every retry, 502-504 ones included, so after three retries of any kind only 502-504
    // responses are still retried.
    var retryCount = 0
    var delay = 1000L
    // For repeated 503 responses with instant attempts, the delays run 1, 2, 4, 8, 16 and 32
    // seconds. The sleep after the sixth attempt at 31 s ends past the deadline, so the loop exits
    // and lastException is thrown.
    val deadline = System.currentTimeMillis() + 60 * 1000
    lateinit var lastException: Exception

    while (System.currentTimeMillis() < deadline) {
        val response = try {
            try {
                // A Retrofit call can be executed only once, so each attempt runs a clone.
                val innerResponse = clone().execute()
                if (!innerResponse.isSuccessful) {
                    throw HttpResponseException(EndpointType.INFRASTRUCTURE, innerResponse)
                }

                innerResponse
            } catch (e: IOException) {
                // Thread.interrupted clears the flag, so the interruption is rethrown as
                // InterruptedException. The outer catch then finds it non-retryable and rethrows
                // it.
                if (Thread.interrupted()) {
                    val interruptedException = InterruptedException()
                    interruptedException.initCause(e)
                    throw interruptedException
                }

                throw NetworkException(EndpointType.MOBILE, "I/O exception when calling infrastructure servers", e)
            }
        } catch (e: Exception) {
            lastException = e

            if (Thread.interrupted()) {
                throw InterruptedException()
            }

            val isRetryableHttpException = e is HttpResponseException && e.code in retryableStatusCodes
            val isRetryableException =
                e is NetworkException || (e is HttpResponseException && e.code >= 500)

            if (!isRetryableHttpException && (!isRetryableException || retryCount >= 3)) {
                throw e
            }

            retryCount++
            Logger.logThrowable(e, "Caught a network or server exception, retrying in $delay ms (retry #$retryCount)")
            Thread.sleep(delay)

            delay *= 2
            delay = delay.coerceAtMost(60 * 1000)

            continue
        }

        if (!response.isSuccessful) {
            throw HttpResponseException(EndpointType.INFRASTRUCTURE, response)
        }

        return response
    }

    throw lastException
}
