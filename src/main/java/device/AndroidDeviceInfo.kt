/*
 * Supplies DeviceInfo from Android system sources: the package manager, secure settings, Build
 * constants and the Bluetooth adapter. Version, type, model, release and hardware are read once at
 * construction. The id and name are computed on first access and then cached by lazy.
 */
package device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import app.archive2.DestinationSettingsState
import app.model.DeviceClass
import app.model.Platform
import app.util.DeviceUtils
import logging.Logger
import java.math.BigInteger
import java.util.Locale
import java.util.UUID

@SuppressLint("MissingPermission")
internal class AndroidDeviceInfo(context: Context, private val settingsInteractor: DestinationSettingsState) :
    DeviceInfo {

    /**
     * If the package lookup fails, the error is logged and "NO_VERSION" is reported instead.
     */
    override val versionName: String = try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        packageInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        Logger.logException(e)
        "NO_VERSION"
    }

    @SuppressLint("HardwareIds")
    private val androidId = Settings.Secure.getString(context.contentResolver,
        Settings.Secure.ANDROID_ID)

    override val deviceType: DeviceClass =
        if (DeviceUtils.isTablet(context)) DeviceClass.TABLET else DeviceClass.PHONE

    // High bits from the fixed UUID, low bits from the hexadecimal Android ID
    private val deviceId: Lazy<String> = lazy {
        // androidId is parsed as base 16, so a value that is not hex throws on the first read of
        // id. toLong keeps only the low 64 bits, for example "ff" gives 255.
        val bigInteger = BigInteger(androidId, 16)
        UUID(DeviceIds.fixedId.mostSignificantBits,
            bigInteger.toLong()).toString().uppercase(Locale.ROOT)
    }

    // Bluetooth adapter name if set and not blank, otherwise the device model
    private val deviceName: Lazy<String> = lazy {
        try {
            val bluetooth = BluetoothAdapter.getDefaultAdapter()?.name?.takeIf { it.isNotBlank() }
            bluetooth ?: Build.MODEL
        } catch (e: SecurityException) {
            Build.MODEL
        }
    }

    override val id: String
        get() = deviceId.value

    override val name: String
        get() = deviceName.value

    override val model: String =
        Build.MODEL

    override val release: String =
        Build.VERSION.RELEASE

    override val hardware: String =
        Build.HARDWARE

    /**
     * Reports the ordinal of Platform.ANDROID, so reordering the Platform constants changes this
     * value.
     */
    override val osOrdinal: Int =
        Platform.ANDROID.ordinal

    override fun toString() = "Device: $model Android $release $hardware"
}
