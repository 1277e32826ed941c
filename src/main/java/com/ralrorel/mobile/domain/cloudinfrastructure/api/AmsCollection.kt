/*
 * Wraps a list of AmsResource entries under one data property.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep

@Keep
class AmsCollection(val data: List<AmsResource>)
