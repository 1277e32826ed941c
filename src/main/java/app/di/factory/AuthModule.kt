/*
 * Binds authentication implementations to their interfaces for app-scoped injection. Password and
 * OAuth sessions each map to AuthSession, and two refresh handlers each map to TokenRefresher with
 * a wildcard type. Every provider returns its injected argument unchanged, so the concrete classes
 * do the construction.
 */
package app.di.factory

import app.auth.AuthApiTokenRefresher
import app.auth.AuthServiceImpl
import app.auth.AuthSession
import app.auth.DefaultOAuthSession
import app.auth.RefreshTokenHandler
import app.auth.TokenRefresher
import dagger.Provides

class AuthModule(private val useOAuth: Boolean) {

    @Provides
    @AppScope
    fun providePasswordAuthorization(passwordAuthorizationImpl: AuthServiceImpl): AuthSession =
        passwordAuthorizationImpl

    @Provides
    @AppScope
    fun provideOAuthAuthorization(oAuthAuthorizationImpl: DefaultOAuthSession): AuthSession =
        oAuthAuthorizationImpl

    @Provides
    @AppScope
    fun providePasswordJwtRefreshService(
        passwordJwtRefreshService: RefreshTokenHandler
    ): TokenRefresher<*> = passwordJwtRefreshService

    @Provides
    @AppScope
    fun provideOAuthJwtRefreshService(
        oauthJwtRefreshService: AuthApiTokenRefresher
    ): TokenRefresher<*> = oauthJwtRefreshService
}
