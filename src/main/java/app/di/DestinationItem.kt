package app.di

/** The name some screens use for a [Destination]. */
typealias DestinationItem = Destination
