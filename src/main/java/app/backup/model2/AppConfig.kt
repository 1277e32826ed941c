package app.backup.model2

import app.model.ResourceKind
import ui.res.Constants
import java.util.Locale

object AppConfig {
    val isDebugMode = false

    @Volatile
    var isEnabled: Boolean = true

    var isMessagesBackupEnabled: Boolean = true

    @Volatile
    var baseUrlOverride: String? = null

    /** Log-in screen options of this build: e-mail first, then OAuth or a password as the account needs. */
    val isSsoAvailable: Boolean = true

    val isEmailFirstLogin: Boolean = true

    /** Turned on by the log-in screen's hidden developer tap. */
    @Volatile
    var isDebugMenuEnabled: Boolean = false

    val isSubmitRequestEnabled: Boolean = false

    /** The register screen hands the typed login and password on to the log-in screen. */
    val isLoginTransferEnabled: Boolean = true

    val isPasswordTransferEnabled: Boolean = true

    /**
     * Read once at init. False when the feature list is null. The device and storage pairs check
     * the same key, so they always agree.
     */
    val isDeviceFlag: Boolean = Constants.enabledFeatures?.contains("device") == true

    val isDeviceAccessAllowed: Boolean = Constants.enabledFeatures?.contains("device") == true

    val isPrimaryFeatureEnabled: Boolean = true

    val isSecondaryFeatureEnabled: Boolean = false

    val isExperimentalFeatureEnabled: Boolean = false

    val isOptionalFeatureEnabled: Boolean = true

    val isExtraFeatureEnabled: Boolean = true

    val isStorageFlag: Boolean = Constants.enabledFeatures?.contains("storage") == true

    val isRestricted: Boolean = !true

    val isStorageAccessAllowed: Boolean = Constants.enabledFeatures?.contains("storage") == true

    val permissionSet: Set<ResourceKind> = setOf(
        ResourceKind.Contacts,
        ResourceKind.Photos,
        ResourceKind.Videos,
        ResourceKind.Calendars
    ).let {
        // Read only once, when the object is initialised; changing isMessagesBackupEnabled later
        // leaves permissionSet and permissionCount as they were.
        if (isMessagesBackupEnabled) it + ResourceKind.Messages else it
    }

    val permissionCount: Int = ResourceKind.toInt(permissionSet)

    val protectedPermissions: Set<ResourceKind> = setOf(ResourceKind.Photos, ResourceKind.Videos)

    val baseUrl: String
        get() = baseUrlOverride ?: "https://cloud.example"

    /** The account service (registration, password reset) and the feedback server; settable like baseUrlOverride. */
    @Volatile
    var accountServiceUrl: String = "https://account.service.example"

    @Volatile
    var feedbackUrl: String = "https://cloud.vendor.example/feedback/"

    fun isLocaleNotSupported(locale: Locale): Boolean =
        !Constants.supportedLanguages.contains(locale.language)
}
