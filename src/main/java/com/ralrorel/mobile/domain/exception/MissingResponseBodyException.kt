package com.ralrorel.mobile.domain.exception

import retrofit2.Response as ServerResponse

import endpoint.EndpointType

/**
 * Reports a response that arrived without a body. The message names the origin server and status
 * code, and the Retrofit response itself stays private.
 */
class MissingResponseBodyException(
    private val originatingServer: EndpointType,
    private val response: ServerResponse<*>
) : InvalidServerDataException("Server ($originatingServer) responded with ${response.code()}, but the response has no body}")
