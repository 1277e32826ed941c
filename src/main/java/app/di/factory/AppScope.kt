package app.di.factory

import javax.inject.Scope

/**
 * One instance per application component: the providers marked with it are built once and shared
 * app-wide.
 */
@Scope
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class AppScope
