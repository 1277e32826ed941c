package com.ralrorel.mobile.domain.interactor.migration.v1

/**
 * Unchecked exception for a migration that finds no credentials.
 */
class NoCredentialsException(message: String? = null) : RuntimeException(message)
