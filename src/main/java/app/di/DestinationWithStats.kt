package app.di

/**
 * A destination the backup engine analyzes and backs up to.
 */
interface DestinationWithStats : Destination
