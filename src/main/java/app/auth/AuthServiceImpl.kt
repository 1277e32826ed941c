/*
 * Implements password-based account flows over the account API: sign-in, registration,
 * password-reset requests, and saving and loading the login and password. Sign-in resolves a
 * server and a normalised login from the user's input and exchanges them for tokens at that
 * server. It then records the tokens, the login method and the server in the two stores.
 * Registration and reset go to the fixed account service URL instead. Their HTTP 400 or 422
 * failures are turned into typed account exceptions by trying the newer error format first and the
 * older one second.
 */
package app.auth

import app.api3.AccountApi
import app.archive.CredentialStore
import app.archive.ResourceOriginStore
import app.backup.model2.AppConfig
import app.di.DestinationRepository
import app.retry.retry
import app.retry.retryForBody
import app.statusreporter.PlatformResolver
import app.statusreporter.StatusReporter
import logging.Logger2
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.authorization.entity.AccountErrorV1
import com.ralrorel.mobile.domain.authorization.entity.AccountErrorV2
import com.ralrorel.mobile.domain.entity.LoginData
import com.ralrorel.mobile.domain.entity.RegistrationData
import com.ralrorel.mobile.domain.entity.ResetData
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.exception.AccountAlreadyExistsException
import com.ralrorel.mobile.exception.AccountCompositeException
import com.ralrorel.mobile.exception.AccountDoesNotExistException
import com.ralrorel.mobile.exception.AccountException
import com.ralrorel.mobile.exception.InvalidCredentialsException
import com.ralrorel.mobile.exception.InvalidEmailException
import com.ralrorel.mobile.exception.TooShortPasswordException
import com.google.gson.Gson
import java.net.URI

/**
 * Passes the shared collaborators up to AbstractAuthSession, whose authResolver, authApi,
 * tokenStorage and serverStorage the methods below use; only gson is held here, for parsing error
 * bodies.
 */
class AuthServiceImpl(
    authResolver: AuthResolver,
    serverStorage: ResourceOriginStore,
    tokenStorage: CredentialStore,
    authApi: AccountApi,
    platformResolver: PlatformResolver,
    private val gson: Gson,
    statusReporter: StatusReporter,
    destinationManager: DestinationRepository,
    ): AbstractAuthSession(
    authResolver = authResolver,
    serverStorage = serverStorage,
    tokenStorage = tokenStorage,
    authApi = authApi,
    platformResolver = platformResolver,
    statusReporter = statusReporter,
    destinationManager = destinationManager
    ), PasswordAuthSession {

    /**
     * Runs its body through runLogin with the raw login; HTTP errors other than 401 leave the
     * token endpoint unchanged, and nothing is stored when the token call fails.
     */
    private fun performLogin(
        login: String,
        password: CharArray,
        isAdmin: Boolean,
        ) {
        runLogin(login) {
            val (server, fixedLogin) = authResolver.resolveServerLogin(login)

            // The absolute path replaces any path in the resolved server URI, so only its scheme,
            // host and port survive.
            val endpoint = URI.create(server).resolve("/api/idp/v1/token").toString()

            val loginData = LoginData(
                username = fixedLogin,
                password = String(password)
                )

            val response = try {
                authApi.loginWithToken(
                    initialUrl = endpoint,
                    loginData = loginData.getFieldMap(),
                ).retryForBody()
            } catch (e: HttpResponseException) {
                // The token endpoint refuses a wrong login or password with 401.
                throw if (e.code == 401) InvalidCredentialsException(e.message) else e
            }

            // These three writes mark the session as password-based; RefreshTokenHandler reads
            // that mark back through isPasswordMethod.
            tokenStorage.setJwtToken(response.idToken)
            tokenStorage.setRefreshToken(response.refreshToken)
            tokenStorage.setPasswordMethod()

            val ecsServer = if (isAdmin) {
                authResolver.resolveServerLogin(login).first
            } else server

            // The normalised login is stored, not the text the user typed.
            serverStorage.setFrom(fixedLogin)
            serverStorage.setPlatform(ecsServer)

            App.analytics().logPasswordSignIn()
        }
    }

    private fun mapHttpError(
        e: HttpResponseException,
        login: String,
        ): Exception {
        // Only validation statuses are parsed; any other status, and any body that neither parser
        // understands, comes back as the original exception.
        if (e.code == 400 || e.code == 422) {
            // V2 returns a composite whenever its body parses to an object, so V1 is reached only
            // when the body is missing, parses to null or fails to parse as V2.
            val errorV2 = parseErrorV2(e, login)
            if (errorV2 != null) return errorV2

            val errorV1 = parseErrorV1(e, login)
            if (errorV1 != null) return errorV1

            return e
        } else {
            return e
        }
    }

    /**
     * Walks the error map lazily and returns the first field whose errors match a known rule;
     * within that field the first matching rule wins, and other keys and unknown rules are
     * skipped, so a body with none of them yields null.
     */
    private fun parseErrorV1(
        e: HttpResponseException,
        login: String,
        ): Exception? = try {
        // minLength comes from the first rule parameter, for example ["6"] gives 6; it is null
        // when the list is empty or the value is not an integer.
        e.errorBody
            ?.let { gson.fromJson(it, AccountErrorV1::class.java) }
            ?.errors
            ?.asSequence()
            ?.mapNotNull { (key, errors) ->
                when (key) {
                    "email" -> errors.asSequence()
                        .mapNotNull { err ->
                            when (err.rule) {
                                "exists" -> AccountDoesNotExistException(login = login, message = err.message)
                                "unique" -> AccountAlreadyExistsException(login = login, message = err.message)
                                "email" -> InvalidEmailException(login = login, message = err.message)
                                else -> null
                            }
                        }
                        .firstOrNull()

                    "password" -> errors.asSequence().mapNotNull { err ->
                        when (err.rule) {
                            "min.string" -> TooShortPasswordException(
                                login = login,
                                minLength = err.parameters.getOrNull(0)?.toIntOrNull(),
                                message = err.message,
                                )

                            else -> null
                        }
                    }.firstOrNull()

                    else -> null
                }
            }
            ?.firstOrNull()
    } catch (initialException: Exception) {
        // Any parsing or mapping failure is logged and reported as no match, letting mapHttpError
        // fall back to the original exception.
        Logger2.error("Parse errorV1 exception: $initialException")
        null
    }

    /**
     * Maps each email and password message by exact text to a typed exception, falling back to a
     * plain AccountException, and bundles both lists into one composite; a list absent from the
     * body stays null.
     */
    private fun parseErrorV2(
        e: HttpResponseException,
        login: String,
        ): Exception? = try {
        e.errorBody
            ?.let { gson.fromJson(it, AccountErrorV2::class.java) }
            ?.let { error ->
                val errors = error.errors
                // The message joins the top-level message and each list's entries (concatenated
                // without separators) on three lines; for example message "Invalid", email
                // ["Taken."] and no password list give "Invalid\nTaken.\n".
                AccountCompositeException(
                    login = login,
                    errorEmail = errors?.email?.mapNotNull {
                        when (it) {
                            "The email has already been taken." -> AccountAlreadyExistsException(login = login, message = it)
                            "The email must be a valid email address." -> InvalidEmailException(login = login, message = it)
                            else -> AccountException(login = login, message = it)
                        }
                    },
                    errorPassword = errors?.password?.mapNotNull {
                        // The fixed length 8 is the number stated in the recognised message.
                        when (it) {
                            "The password must be at least 8 characters." -> TooShortPasswordException(login = login,
                                minLength = 8,
                                message = it)

                            else -> AccountException(login = login, message = it)
                        }
                    },
                    message = "${error.message}\n${errors?.email?.joinToString("").orEmpty()}\n${errors?.password?.joinToString("").orEmpty()}"
                    )
            }
    } catch (initialException: Exception) {
        // Failures are logged and reported as null, so mapHttpError goes on to try the V1 format.
        Logger2.error("Parse errorV2 exception: $initialException")
        null
    }































    // Сохранение учетных данных (логин и пароль)
    override fun savePassword(login: String, password: CharArray) {
        // Both values are stored as given; loadPassword reads them back and treats empty ones as
        // missing.
        tokenStorage.setLogin(login)
        tokenStorage.setPassword(password)
    }

    // Запрос на сброс пароля
    override fun saveLogin(login: String) {
        Logger2.debug("Starting resetting password for $login")

        // Like registration, the reset request goes to the account service host, not to a server
        // resolved from the login.
        val endpoint = URI.create(AppConfig.accountServiceUrl).resolve("/v2/auth/password/reset").toString()
        val requestBody = ResetData(login)

        try {
            authApi.resetPassword(
                    initialUrl = endpoint,
                    resetData = requestBody,
                ).retry()
        } catch (e: HttpResponseException) {
            // Only HTTP response failures are mapped; any other exception passes through
            // unchanged.
            throw mapHttpError(e, login)
        }
    }

    // Обычный вход
    override fun saveSecret(login: String, password: CharArray) {
        // With isAdmin false, the token server is also the server stored as the platform.
        performLogin(login, password, false)
    }

    // Очистка данных авторизации
    override fun clearPassword() {
        tokenStorage.clearCredentials()
    }

    // Функция регистрации
    override fun saveFullCredentials(
        login: String,
        password: CharArray,
        language: String,
        country: String,
        ) {
        Logger2.debug("Starting registration of $login")

        // Uses the account service's host rather than one resolved from the login.
        val endpoint = URI.create(AppConfig.accountServiceUrl).resolve("/v2/auth/register").toString()
        val requestBody = RegistrationData(
            email = login,
            password = String(password),
            language = language,
            country = country,
            )

        try {
            // A validation failure here becomes, for example, AccountAlreadyExistsException when
            // the V2 email message says the email is taken.
            authApi.registerAccount(
                    initialUrl = endpoint,
                    registrationData = requestBody,
                ).retry()
        } catch (e: HttpResponseException) {
            throw mapHttpError(e, login)
        }
    }

    // Загрузка учетных данных (пароля)
    override fun loadPassword(): Pair<String, CharArray>? {
        // Empty values count as absent, so the pair is returned only when both are non-empty; a
        // stored login with an empty password yields null.
        val login = tokenStorage.getLogin()?.takeIf { it.isNotEmpty() }
        val password = tokenStorage.getPassword()?.takeIf { it.isNotEmpty() }
        return if (login != null && password != null) login to password else null
    }
}
