package com.ralrorel.mobile.domain.exception

import retrofit2.Response as ServerResponse

import endpoint.EndpointClock
import endpoint.EndpointType

/**
 * Builds its message from the Retrofit response's code, status message and error body, plus the
 * time from EndpointClock.now(). Each of these is read once, through the constructor defaults.
 * errorBody calls string(), which consumes the body, so the text is kept here.
 */
open class HttpResponseException(
    val originatingServer: EndpointType,
    private val response: ServerResponse<*>,
    val code: Int = response.code(),
    private val serverMessage: String? = response.message(),
    val errorBody: String? = response.errorBody()?.string()
) : Exception(
    "Server ($originatingServer) responded with $code at ${EndpointClock.now()}: $serverMessage, $errorBody"
)
