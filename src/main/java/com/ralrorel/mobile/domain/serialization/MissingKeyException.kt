package com.ralrorel.mobile.domain.serialization

/**
 * Parse failure whose message names the field that was absent.
 */
class MissingKeyException(missingField: String) : ParseException("Missing field $missingField when parsing data")
