/*
 * Moves the default SMS role to this app and later back again, keeping the earlier default package
 * in deviceName and a pending-restore flag in isRestoreSupported of DestinationSettingsState.
 * promptChangeDefaultSms saves that state before asking the user, so it must run before
 * restoreDefaultSmsApp, which reads the saved package and clears the flag. On Android Q and later
 * the role is requested through RoleManager and handed back through the system default-apps
 * screen; older versions use the ACTION_CHANGE_DEFAULT intent both ways.
 */
package app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.provider.Telephony
import androidx.appcompat.app.AlertDialog
import app.archive2.DestinationSettingsState
import logging.Logger
import com.ralrorel.cyberb2c.R

object DefaultSmsHelper
{
  // Yields an empty string when nothing was saved, so the restore check still sees it differ from
  // this app's package.
  private fun getSavedSmsPackage(settingsStorage: DestinationSettingsState): String
  {
    return settingsStorage.deviceName.orEmpty()
  }

  private fun setRestoreFlag(settingsStorage: DestinationSettingsState, value: Boolean)
  {
    settingsStorage.isRestoreSupported = value
  }

  private fun saveSmsPackage(settingsStorage: DestinationSettingsState, smsPackage: String)
  {
    settingsStorage.deviceName = smsPackage
  }

  /**
   * Check if the own app is the default SMS app of the device.
   */
  @SuppressLint("NewApi")
  fun isDefaultSmsApp(context: Context): Boolean
  {
    val ownApp = context.packageName
    val defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(context)
    // A null default package never equals the package name, so that case reports false.
    return ownApp == defaultSmsApp
  }

  /**
   * Restore the default messaging app which was replaced with the own app
   * by [promptChangeDefaultSms].
   */
  @SuppressLint("NewApi")
  fun restoreDefaultSmsApp(activity: Activity, settingsStorage: DestinationSettingsState)
  {
    val savedPackage = getSavedSmsPackage(settingsStorage)
    val defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(activity)
    // Restores only while this app holds the role and the saved package is a different one.
    if (activity.packageName == defaultSmsApp && savedPackage != defaultSmsApp)
    {
      Logger.info("Restore default system sms app")

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        Logger.debug("Show a dialog to change default app for messaging")

        val builder = AlertDialog.Builder(activity)
          .setTitle(R.string.restore_sms_revert_back_default_app_title)
          .setMessage(R.string.restore_sms_revert_back_default_app_message)
          .setPositiveButton(R.string.restore_sms_revert_back_default_app_button) { _, _ -> }
          .setOnDismissListener {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
            setRestoreFlag(settingsStorage, false)
          }

        builder.show()
      }
      else
      {
        Logger.debug("Show activity for changing default app for messaging")
        val restoreIntent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
          .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, savedPackage)
        activity.startActivityForResult(restoreIntent, 0)
        // The flag is cleared right after the request is launched, whatever the user answers.
        setRestoreFlag(settingsStorage, false)
      }
    }
  }

  /**
   * Prompt the user to change the default sms app to this app if this is
   * not already the case.
   */
  @SuppressLint("NewApi")
  fun promptChangeDefaultSms(activity: Activity, settingsStorage: DestinationSettingsState)
  {
    val defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(activity)
    if (activity.packageName != defaultSmsApp)
    {
      // The current default is stored before any change so restoreDefaultSmsApp can offer it back,
      // and the flag is set before the user has accepted.
      saveSmsPackage(settingsStorage, defaultSmsApp)
      setRestoreFlag(settingsStorage, true)
      Logger.debug("Show a dialog to change default app for messaging")
      val builder = AlertDialog.Builder(activity)
        .setMessage(activity.getString(R.string.restore_sms_description_to_change_default_app_message, activity.getString(R.string.app_name)))
        .setPositiveButton(R.string.restore_sms_description_to_change_default_app_button) { _, _ -> }
        .setOnDismissListener {
          val changeIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
          {
            val roleManager = activity.getSystemService(RoleManager::class.java)
            roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
          }
          else
          {
            Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
              .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.packageName)
          }
          Logger.info("Set this app as default system sms app")
          // Request code 0 is used and the outcome is not checked here.
          activity.startActivityForResult(changeIntent, 0)
        }
      builder.show()
    }
  }
}
