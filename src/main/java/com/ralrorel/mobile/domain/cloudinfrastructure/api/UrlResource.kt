/*
 * Holds a single url string, kept from shrinking by @Keep.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep

@Keep
class UrlResource(val url: String)
