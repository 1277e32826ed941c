package app.di.factory

import javax.inject.Scope

/**
 * One instance per destination component: the providers of DestinationModule marked with it are
 * built once for each destination.
 */
@Scope
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class DestinationScope
