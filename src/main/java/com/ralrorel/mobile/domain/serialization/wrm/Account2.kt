/*
 * Value type for an account, compared by name and type.
 */
package com.ralrorel.mobile.domain.serialization.wrm

// Name and type of the account a contact or group item belongs to.
class Account2(val name: String, val type: String) {
    /**
     * Order is type then name, the order accountFromParentPath reads back by index.
     */
    fun toPathList(): List<String> = listOf(type, name)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Account2) return false

        if (name != other.name) return false
        if (type != other.type) return false

        return true
    }

    /**
     * Combines the same two fields equals compares, so equal accounts hash equally.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "Account(name=$name, type=$type)"
    }


}
