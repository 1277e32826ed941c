/*
 * Platform and Version key/value pairs stamped into serialized metadata.
 */
package com.ralrorel.mobile.domain.serialization.wrm

val platformEntry = "Platform" to "Android"
val versionEntry = "Version" to 1
