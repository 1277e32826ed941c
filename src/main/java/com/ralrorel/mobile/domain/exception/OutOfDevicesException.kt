package com.ralrorel.mobile.domain.exception

/**
 * BackupException with no message or cause, because both default to null.
 */
class OutOfDevicesException : BackupException()
