/*
 * Lists the supported networks. Each id equals its ordinal, so reordering the constants changes
 * the adapter's sort order.
 */
package app.followus

enum class SocialNetwork {
    FACEBOOK,
    INSTAGRAM,
    TWITTER,
    YOUTUBE,
    LINKEDIN;

    val id: Int

    init {
        id = ordinal
    }
}
