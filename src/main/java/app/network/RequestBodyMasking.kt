package app.network

/**
 * How [LogRedactor] masks the body of a matching request before it is logged: by form field names
 * ([BodyFieldMatcher]) or by paths into a JSON body ([PathKey]).
 */
sealed class RequestBodyMasking
