package app.login2

import app.di.Destination
import io.reactivex.subjects.Subject as d_2
import app.backup.model3.ItemId

interface LoginView {
    /**
     * color, note and login2FA may be null.
     */
    fun submitLogin(destination: Destination, login: String, password: String, color: ItemId?, note: d_2<SavedCredentials>?, login2FA: String?)

    fun hideProgress()
}
