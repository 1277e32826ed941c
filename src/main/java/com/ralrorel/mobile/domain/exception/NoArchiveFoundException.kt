package com.ralrorel.mobile.domain.exception

/**
 * NotFoundException quoting the id: abc gives "No archive with id:"abc" found".
 */
class NoArchiveFoundException(
    id: String
) : NotFoundException("No archive with id:\"$id\" found")
