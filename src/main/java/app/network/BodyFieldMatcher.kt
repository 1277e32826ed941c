package app.network

/**
 * Masks the fields of a form-encoded body whose names are in [fieldNames].
 */
class BodyFieldMatcher(val fieldNames: Set<String>) : RequestBodyMasking()
