/*
 * Account type and name for an account row; either may be null.
 */
package app.contactdetails

internal data class DetailsAccountInfo(val accountType: String?, val accountName: String?)
