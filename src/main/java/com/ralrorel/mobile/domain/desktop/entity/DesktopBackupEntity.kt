/*
 * Describes one desktop backup by id, name, size and creation time string.
 */
package com.ralrorel.mobile.domain.desktop.entity

import androidx.annotation.Keep

@Keep
class DesktopBackupEntity(val id: String,
                          val name: String,
                          val size: Long,
                          val creationTime: String)
