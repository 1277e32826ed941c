/*
 * Wraps one InclusionRules value in a private field, kept by @Keep.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep

@Keep
data class SpecificParameters(private val inclusionRules:InclusionRules)
