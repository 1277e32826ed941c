package com.ralrorel.mobile.domain.exception

/**
 * Plain Exception naming the version: 3 gives "API version 3 not found".
 */
class ApiVersionNotFoundException(
    version: Int
) : Exception("API version $version not found")
