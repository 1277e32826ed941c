package com.ralrorel.mobile.domain.exception

import retrofit2.Response as ServerResponse

import endpoint.EndpointType

/**
 * HttpResponseException that also keeps the archiveId privately, plus a passwordMissing flag that
 * is null by default.
 */
class InvalidZalvaLixException(
    originatingServer: EndpointType,
    response: ServerResponse<*>,
    private val archiveId: String,
    val passwordMissing: Boolean? = null
) : HttpResponseException(originatingServer, response)
