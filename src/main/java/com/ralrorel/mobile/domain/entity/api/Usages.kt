/*
 * Gson maps a JSON response of per-tenant usage entries into these nested classes from snake_case
 * keys. Usages wraps the item list, each Item may hold an OfferingItem, and that may hold a Quota.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

@Keep
data class Usages(
    @c_2("items") val items: List<Item>
) {
    /**
     * Equality and hashing cover all thirteen constructor properties, including the nested
     * offering item.
     */
    @Keep
    data class Item(
        @c_2("tenant_uuid") val tenantUuid: String,
        @c_2("tenant_id") val tenantId: Long,
        @c_2("type") val type: String,
        @c_2("application_id") val applicationId: String,
        @c_2("name") val name: String,
        @c_2("edition") val edition: String?,
        @c_2("usage_name") val usageName: String,
        @c_2("range_start") val rangeStart: String,
        @c_2("absolute_value") val absoluteValue: Long?,
        @c_2("value") val value: Long?,
        @c_2("measurement_unit") val measurementUnit: String?,
        @c_2("offering_item") val offeringItem: OfferingItem?,
        @c_2("infra_id") val infraId: String
    ) {
        @Keep
        data class OfferingItem(
            @c_2("status") val status: Long?,
            @c_2("quota") val quota: Quota?
        ) {
            @Keep
            data class Quota(
                @c_2("value") val value: Long?,
                @c_2("overage") val overage: Long?,
                @c_2("version") val version: Long
            )
        }
    }
}
