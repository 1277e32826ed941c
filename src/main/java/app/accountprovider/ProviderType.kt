/*
 * Row kinds; id is the ordinal, so declaration order sets list order.
 */
package app.accountprovider

enum class ProviderType {
    PHONE,
    INTERNET,
    SUPPORT,
    LEGAL_INFORMATION;

    val id = ordinal
}
