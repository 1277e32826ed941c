package com.ralrorel.mobile.domain.exception

import endpoint.EndpointType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** How an HTTP error answer or an I/O failure becomes the project's exceptions. */
class HttpResponseExceptionsTest {

    private fun errorResponse(code: Int, body: String) =
        Response.error<Any>(code, body.toResponseBody("application/json".toMediaType()))

    @Test
    fun anErrorAnswerKeepsItsCodeBodyAndServer() {
        val e = HttpResponseException(EndpointType.INFRASTRUCTURE, errorResponse(422, "{\"message\":\"bad\"}"))
        assertEquals(422, e.code)
        assertEquals("{\"message\":\"bad\"}", e.errorBody)
        assertEquals(EndpointType.INFRASTRUCTURE, e.originatingServer)
        assertTrue(e.message, e.message!!.startsWith("Server (INFRASTRUCTURE) responded with 422 at "))
        assertTrue(e.message, e.message!!.endsWith(": Response.error(), {\"message\":\"bad\"}"))
    }

    @Test
    fun archiveErrorsComeFromTheMobileServer() {
        val expired = ArchiveSessionExpiredException(errorResponse(410, ""))
        assertEquals(EndpointType.MOBILE to 410, expired.originatingServer to expired.code)
        val locked = InvalidZalvaLixException(EndpointType.DESKTOP, errorResponse(403, "{}"), "archive-1", true)
        assertEquals(403 to true, locked.code to locked.passwordMissing)
        val noBody = MissingResponseBodyException(EndpointType.MOBILE, Response.success<Any>(204, null as Any?))
        assertTrue(noBody.message, noBody.message!!.startsWith("Server (MOBILE) responded with 204"))
    }

    @Test
    fun networkFailuresAreToldApartByTheirDirectCause() {
        fun failure(cause: Throwable?) = NetworkException(EndpointType.MOBILE, "call failed", cause)
        assertTrue(failure(UnknownHostException()).isConnectionFailed)
        assertTrue(failure(ConnectException()).isConnectionFailed)
        assertTrue(failure(SocketTimeoutException()).isTimeoutError)
        assertTrue(failure(ProtocolException()).isTimeoutError)
        assertFalse(failure(RuntimeException(SocketTimeoutException())).isTimeoutError)
        assertFalse(failure(null).isConnectionFailed)
    }
}
