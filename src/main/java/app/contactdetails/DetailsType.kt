package app.contactdetails

/**
 * Sealed, so every row kind is declared here. T is the type of the value a row holds.
 */
sealed class DetailsType<T>

/** The contact's display name. */
internal data class NameDetails(val value: String) : DetailsType<String>()

/** One of the contact's numbers. */
internal data class PhoneDetails(val value: String) : DetailsType<String>()

/** When the contact was created. */
internal data class CreatedDetails(val value: String) : DetailsType<String>()

/** The account the contact belongs to. */
internal data class AccountDetails(val info: DetailsAccountInfo) : DetailsType<DetailsAccountInfo>()
