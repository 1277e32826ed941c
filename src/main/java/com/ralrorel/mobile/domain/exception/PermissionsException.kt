/*
 * Resource-access failure whose message describes a missing permission.
 */
package com.ralrorel.mobile.domain.exception

class PermissionsException  constructor(message: String) : ResourceAccessException(message)
