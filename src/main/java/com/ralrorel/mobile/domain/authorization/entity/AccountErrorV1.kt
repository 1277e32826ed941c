/*
 * Models an error body as a map from each key to its rule list; constructor defaults are an empty
 * map, nulls and an empty list.
 */
package com.ralrorel.mobile.domain.authorization.entity

import androidx.annotation.Keep

@Keep
data class AccountErrorV1(
    val errors: Map<String, List<AccountErrorRule>> = emptyMap()
) {

    @Keep
    data class AccountErrorRule(
        val rule: String? = null,
        val message: String? = null,
        val parameters: List<String> = emptyList()
    )
}
