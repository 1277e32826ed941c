/*
 * Runs Retrofit calls synchronously with retries, turns unsuccessful HTTP responses into domain
 * exceptions, and walks token-paged collections. executeWithRetry is the base: onSuccessOrThrow,
 * executeChecked and executeForBody all go through it, then hand any unsuccessful response to
 * throwForResponse, which never returns normally. The paging helpers build on pageIterator, which
 * fetches one page per step, so pages are requested only as the caller consumes them.
 */
package app.destination.cloud

import com.ralrorel.mobile.domain.exception.ArchiveSessionExpiredException
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.exception.InvalidZalvaLixException
import com.ralrorel.mobile.domain.exception.MissingResponseBodyException
import com.ralrorel.mobile.domain.exception.NetworkException
import com.google.gson.Gson
import com.google.gson.JsonObject
import endpoint.EndpointType
import app.retry.retryableStatusCodes
import app.sync.Page
import logging.Logger2
import retrofit2.Call as b_2
import retrofit2.Response as s_2
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URI

/**
 * Picks the exception by status code. A 403 carries the "archiveID" field read from the JSON error
 * body, where an absent body parses as "{}" and a missing field gives an empty string. A 410 means
 * an expired archive session, and every other code becomes a plain HttpResponseException.
 */
private fun <R> throwForResponse(response: s_2<R>): Nothing = when (response.code()) {
    403 ->
        throw InvalidZalvaLixException(
            EndpointType.MOBILE,
            response,
            Gson().fromJson(response.errorBody()?.string() ?: "{}", JsonObject::class.java)?.get("archiveID")?.asString.orEmpty()
        )

    410 ->
        throw ArchiveSessionExpiredException(response)

    else ->
        throw HttpResponseException(EndpointType.MOBILE, response)
}

/**
 * Unlike executeChecked, this runs the callback only after a successful response; on failure the
 * callback is skipped and the mapped exception propagates.
 */
fun <R> b_2<R>.onSuccessOrThrow(doOnSuccess: () -> Unit) {
    executeWithRetry().also {
        if (!it.isSuccessful) {
            throwForResponse(it)
        } else {
            doOnSuccess.invoke()
        }
    }
}

fun <R> b_2<R>.executeChecked() {
    executeAndCheck()
}

fun <R> b_2<R>.executeForBody(): R {
    val response = executeAndCheck()
    // Retrofit can return a null body even on success, for example for a 204, and that case is
    // reported as an error here.
    return response.body() ?: throw MissingResponseBodyException(EndpointType.MOBILE, response)
}

private fun <R> b_2<R>.executeAndCheck(): s_2<R> {
    return executeWithRetry()
            .also {
        if (!it.isSuccessful) {
            throwForResponse(it)
        }
    }
}

/**
 * The interrupt flag is read and cleared at the start of each 60-second window and set again
 * before a response is returned. The request itself therefore runs with the flag cleared.
 */
fun <R> b_2<R>.executeWithRetry(): s_2<R> {
    var retryCall = this
    RETRY_OP@while (true) {
        val interrupted = Thread.interrupted()
        val endTime = System.currentTimeMillis() + 60000L
        var retry = 0
        var sleepTime = 1000L
        lateinit var lastException: Exception
        while (System.currentTimeMillis() < endTime) {
            val response: s_2<R>? = try {
                try {
                    // A Retrofit Call can be executed only once, so each attempt runs on a fresh
                    // clone.
                    retryCall.clone().execute()
                } catch (versionEx: InterruptedIOException) {
                    // An InterruptedIOException on a thread that is not interrupted, such as a
                    // timeout, is neither a NetworkException nor an HttpResponseException. The
                    // rule below therefore rethrows it without retrying.
                    if (!Thread.currentThread().isInterrupted) {
                        // Rethrow unless the thread itself was interrupted.
                        throw versionEx
                    }
                    null
                } catch (versionEx: IOException) {
                    // Wrapping other I/O failures as NetworkException makes them count as
                    // retryable network errors below.
                    throw NetworkException(EndpointType.MOBILE, "I/O exception when calling WRM", versionEx)
                }
            } catch (versionEx: Exception) {
                lastException = versionEx

                // The operation was interrupted. Exiting.
                if (Thread.interrupted()) {
                    throw InterruptedException()
                }

                // Retry if should, otherwise rethrow the exception.
                val isRetryResponse = lastException is HttpResponseException && lastException.code in retryableStatusCodes
                val isNetworkRetryableError = lastException is NetworkException ||
                        (lastException is HttpResponseException && lastException.code >= 500)
                // Codes in retryableStatusCodes are retried with no count limit until the window
                // ends, while network errors and codes of 500 or more are retried at most three
                // times. Delays double from 1000 ms, so 1000, 2000 and 4000, capped at 60000.
                if (isRetryResponse || (isNetworkRetryableError && retry < 3)) {
                    ++retry
                    Logger2.warn(lastException, "Caught a network or server exception, retrying in $sleepTime ms (retry #$retry)")
                    Thread.sleep(sleepTime)
                    sleepTime = (sleepTime * 2).coerceAtMost(60000L)
                    continue
                } else {
                    throw lastException
                }
            }

            if (interrupted) {
                Thread.currentThread().interrupt()
            }

            // The call was interrupted without a response: start over with a fresh call.
            if (response == null) {
                retryCall = retryCall.clone()
                // Restarting the outer loop opens a new 60-second window, with the retry count and
                // delay reset.
                continue@RETRY_OP
            }
            return response
        }

        // The inner loop only comes back around after a catch, so lastException is always set when
        // the window runs out.
        throw lastException
    }
}

fun <T> forEachPage(baseUri: URI, collectionRetriever: (URI) -> Page<out T>, consumer: (List<T>) -> Unit) {
    pageIterator(baseUri, collectionRetriever).forEach(consumer)
}

/**
 * The first step fetches baseUri, and later steps fetch nextPageToken resolved against baseUri.
 * Iteration ends after a page whose token is null, or at the first empty page even if it has a
 * token. For example, [a, b] with token "?p=2" followed by [c] with a null token yields [a, b],
 * then [c], then stops.
 */
fun <T> pageIterator(baseUri: URI, collectionRetriever: (URI) -> Page<out T>): Iterator<List<T>> {
    return object : AbstractIterator<List<T>>() {
        private var nextPageToken: String? = null
        private var first = true

        override fun computeNext() {
            if (!first && nextPageToken == null) {
                done()
                return
            }
            first = false

            val pageUri = nextPageToken?.let { baseUri.resolve(URI(it)) } ?: baseUri
            val result = collectionRetriever(pageUri)

            if (result.items.isNotEmpty()) {
                setNext(result.items)
            } else {
                done()
            }

            nextPageToken = result.nextPageToken
        }
    }
}

/**
 * Makes requests using the given base URI and a pageToken, extracted from each response,
 * and returns the constructed list. This list will contain objects from every page.
 *
 * @param baseUri             URI of the first page.
 * @param collectionRetriever a function, which fetches a single page.
 * @param <T>                 type of the objects in a single page.
 * @return a complete list of objects.
 */
fun <T> collectPages(baseUri: URI, collectionRetriever: (URI) -> Page<out T>): List<T> {
    return pageIterator(baseUri, collectionRetriever).asSequence().flatten().toList()
}
