/*
 * Names a backup plan with its options, both kept private in the data class.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep

@Keep
data class BackupPlan(
    private val name: String,
    private val options: BackupOptions
)
