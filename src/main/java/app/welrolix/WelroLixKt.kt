/*
 * Adds blocking Retrofit call helpers that execute a request with retries and backoff, return the
 * non-null response body, and map a 400 error body carrying code 6 or 7 to
 * InvalidZalvaLixException.
 */
package app.welrolix

import logging.Logger
import app.retry.retryableStatusCodes
import com.ralrorel.mobile.domain.desktop.entity.DesktopResourceCollection
import com.ralrorel.mobile.domain.desktop.entity.WelroLixError
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.exception.InvalidZalvaLixException
import com.ralrorel.mobile.domain.exception.MissingResponseBodyException
import com.ralrorel.mobile.domain.exception.NetworkException
import com.google.gson.Gson
import endpoint.EndpointType
import retrofit2.Call as b_2
import retrofit2.Response as s_2
import java.io.IOException

/**
 * Blocks the calling thread while retrying; a successful response with an empty body throws
 * MissingResponseBodyException.
 */
val <R> b_2<R>.responseBody: R
    get() {
        val response = this.sendWithRetry()
        return response.body() ?: throw MissingResponseBodyException(EndpointType.DESKTOP, response)
    }

fun <R> b_2<R>.runWithRetry(): R = responseBody

private fun <R> b_2<R>.sendWithRetry(): s_2<R> {
    // Retrying stops once 60 seconds have passed since the first attempt.
    val retryTimeout = 60 * 1_000L
    var retryTimeIntervalInc = 1000L

    val endTime = System.currentTimeMillis() + retryTimeout
    lateinit var lastException: Exception
    var retryCounter = 0

    // Retries until the deadline passes; statuses from the retryable list are retried without a count limit,
    // other network and server errors at most 3 times.
    while (System.currentTimeMillis() < endTime) {
        val response = try {
            try {
                // A Retrofit call can be executed only once, so each attempt runs a fresh clone.
                clone().execute()
            } catch (e: IOException) {
                // Thread.interrupted clears the flag, so the interruption is rethrown explicitly
                // with the I/O error as cause.
                if (Thread.interrupted()) {
                    throw InterruptedException().apply { initCause(e) }
                }
                throw NetworkException(EndpointType.MOBILE, "I/O exception when calling WRH", e)
            }
        } catch (e: Exception) {
            lastException = e
            // An interrupt that arrives between attempts also ends retrying instead of sleeping.
            if (Thread.interrupted()) throw InterruptedException()
            val isRetryableStatus = e is HttpResponseException && e.code in retryableStatusCodes
            val isServerOrNetworkError = !isRetryableStatus &&
                (e is NetworkException || (e is HttpResponseException && e.code >= 500))
            // For example, a NetworkException is retried after the 1st, 2nd and 3rd failure; the
            // 4th failure is thrown.
            if (!isRetryableStatus && (!isServerOrNetworkError || retryCounter >= 3)) {
                throw e
            }

            retryCounter++

            Logger.logException(e, "Caught a network or server exception, retrying in $retryTimeIntervalInc ms (retry #$retryCounter)")

            Thread.sleep(retryTimeIntervalInc)
            // Delays grow 1000, 2000, 4000 ms and so on, capped at the 60-second timeout.
            retryTimeIntervalInc = (retryTimeIntervalInc * 2).coerceAtMost(retryTimeout)
            continue
        }

        if (!response.isSuccessful) {
            checkPasswordError(response)
            throw HttpResponseException(EndpointType.DESKTOP, response)
        }
        return response
    }

    // Reached only when the deadline passes, so the last caught failure is rethrown.
    throw lastException
}

/**
 * A 400 whose JSON code is 6 or 7 becomes InvalidZalvaLixException (last flag true for 6,
 * false for 7). A missing body or other codes fall through to the generic HttpResponseException.
 */
private fun checkPasswordError(response: s_2<*>) {
    when (response.code()) {
        400 -> {
            val errorBody = response.errorBody() ?: return
            // string() consumes the error body, so it can be read only once.
            val contentBytes = errorBody.string()

            val table = Gson().fromJson(contentBytes, WelroLixError::class.java)

            when (table.code) {
                6 ->
                    throw InvalidZalvaLixException(EndpointType.DESKTOP, response, table.fields.resourceId, true)

                7 ->
                    throw InvalidZalvaLixException(EndpointType.DESKTOP, response, table.fields.resourceId, false)
            }
        }
    }
}

/**
 * Passes all arguments unchanged to the constructor, which fetches the first page right away.
 */
fun <T> pagedResourceList(
    limit: Int?,
    offset: Int?,
    collectionRetriever: (limit: Int?, offset: Int?) -> DesktopResourceCollection<out T>,
): PagedResourceList<T> = PagedResourceList(limit, offset, collectionRetriever)
