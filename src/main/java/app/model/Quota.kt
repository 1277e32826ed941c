/*
 * Quota amounts in a measurement unit; a total of UNLIMITED (-1) means no limit.
 */
package app.model

data class Quota(
    /**
     * [UNLIMITED] when quota has no any total limit
     */
    val total: Long = QuotaConstants.UNLIMITED,
    val used: Long = QuotaConstants.UNLIMITED,
    val overage: Long = 0,
    val measurementUnit: String = ""
) {

    fun getAvailable(): Long {
        // E.g. total 100, overage 10, used 30 gives 80.
        return if(total != UNLIMITED) {
            total + overage - used
        } else {
            UNLIMITED
        }
    }

    companion object QuotaConstants {
        val UNLIMITED = -1L
        val STORAGE_UNIT = "storage"
        val MOBILES_UNIT = "mobiles"
    }

}
