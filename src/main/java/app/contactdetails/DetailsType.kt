package app.contactdetails

/**
 * Sealed, so every row kind is declared here. T is the type of the value a row holds.
 */
sealed class DetailsType<T>
