/*
 * Wraps DataStorage items in a list that defaults to empty when omitted.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep

@Keep
class DataStorageCollection(val items: List<DataStorage> = emptyList())
