/*
 * Wraps a private list of rule strings, kept from shrinking by @Keep.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep

@Keep
data class InclusionRules(private val rules:List<String>)
