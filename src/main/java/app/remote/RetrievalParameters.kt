/*
 * Holds one showDeleted flag; equals and hashCode use only it, so exactly two distinct keys exist,
 * hashing to 1 and 0.
 */
package app.remote

class RetrievalParameters(val showDeleted: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RetrievalParameters) return false
        if (showDeleted != other.showDeleted) return false
        return true
    }

    override fun hashCode(): Int {
        return if (showDeleted) 1 else 0
    }

    override fun toString(): String {
        return "ResourceRetrievalParameters(showDeleted=$showDeleted)"
    }
}
