package com.ralrorel.mobile.domain.exception

import retrofit2.Response as ServerResponse

import endpoint.EndpointType

/**
 * HttpResponseException fixed to EndpointType.MOBILE, so its code, status message and error body
 * all come from the given Retrofit response.
 */
class ArchiveSessionExpiredException(
    response: ServerResponse<*>
) : HttpResponseException(
    EndpointType.MOBILE,
    response
)
