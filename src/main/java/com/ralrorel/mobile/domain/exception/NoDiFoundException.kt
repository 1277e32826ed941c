package com.ralrorel.mobile.domain.exception

/**
 * NotFoundException quoting the given id in a "No destination" message.
 */
class NoDiFoundException(
    id: String
) : NotFoundException("No destination with id:\"$id\" found")
