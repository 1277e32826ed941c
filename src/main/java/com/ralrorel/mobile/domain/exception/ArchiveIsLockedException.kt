package com.ralrorel.mobile.domain.exception

/**
 * Carries isRecoverable beside the message, so catchers can branch on it without parsing text.
 */
class ArchiveIsLockedException(
    message: String,
    val isRecoverable: Boolean
) : Exception(message)
