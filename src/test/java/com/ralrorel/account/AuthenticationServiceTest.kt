package com.ralrorel.account

import android.app.Application
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account authenticator service (job B9) hands Android the app's authenticator. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthenticationServiceTest {
    @Test
    fun bindingGivesTheAccountAuthenticator() {
        val service = Robolectric.buildService(AuthenticationService::class.java).create().get()
        val binder = service.onBind(Intent("android.accounts.AccountAuthenticator"))
        assertEquals("android.accounts.IAccountAuthenticator", binder.interfaceDescriptor)
    }
}
