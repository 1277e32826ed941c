/*
 * Describes one desktop archive: its link, id, name, size, type and last backup text, plus
 * password and notarization flags.
 */
package com.ralrorel.mobile.domain.desktop.entity

import androidx.annotation.Keep

/**
 * machineId is the only parameter with a default, so callers may omit it; every other field must
 * be given.
 */
@Keep
class DesktopArchiveEntity(val url: String,
        /**
         * Archive Id
         */
                           val id: String,
        /**
         * Archive name
         */
                           val name: String,
                           val protectedByPassword: Boolean,
                           val machineId: String? = null,
                           val size: Long,
                           val type: String,
        /**
         * Shows if archive is notarized
         */
                           val notarized: Boolean,
                           val lastBackup: String)
