/*
 * Shares local files through the system chooser: each path becomes a content URI, one file uses
 * ACTION_SEND and several use ACTION_SEND_MULTIPLE, and the MIME type of the first file applies to
 * all. Read access is granted to every app able to handle the intent; if none can, a dialog names
 * the first path instead.
 */
package app.util

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import logging.Logger
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.downloader.FileProvider
import java.io.File
import java.net.URLConnection

/**
 * Show a dialog to share files to other apps.
 */
fun share(context: Activity, absoluteUrls: Collection<String>)
{
  // Duplicate paths collapse into one key, so two copies of the same path count as one file and
  // take ACTION_SEND.
  val mapOfFiles = absoluteUrls.associateWith { path ->
    val uri = try
    {
      FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path))
    }
    catch (e: Exception)
    {
      Logger.error("getUriForFile $e")
      // When the FileProvider lookup throws, the raw path is parsed as a URI instead.
      Uri.parse(path)
    }
    uri
  }
  val action = if (mapOfFiles.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE
  val chooserTitle = context.getString(R.string.share_send_to_title)

  startShareIntent(context, action, chooserTitle, mapOfFiles)
}

private fun startShareIntent(
  context: Activity,
  action: String,
  chooserTitle: String,
  mapOfUrls: Map<String, Uri>
): Boolean
{
  if (mapOfUrls.isEmpty())
  {
    return false
  }
  val firstKey = mapOfUrls.keys.first()
  val uri = mapOfUrls[firstKey] ?: return false
  // The file name wins over the URI string; for a.jpg the type is image/jpeg, and unknown names
  // fall back to application/octet-stream.
  val mime1 = URLConnection.guessContentTypeFromName(firstKey)
  val mime2 = URLConnection.guessContentTypeFromName(uri.toString())
  var mime = "application/octet-stream"
  if (!mime1.isNullOrEmpty())
  {
    mime = mime1
  }
  else if (!mime2.isNullOrEmpty())
  {
    mime = mime2
  }
  val intent = Intent(action)
  intent.type = mime
  when (action)
  {
    Intent.ACTION_VIEW  -> intent.setDataAndTypeAndNormalize(uri, mime)
    Intent.ACTION_SEND -> intent.putExtra(Intent.EXTRA_STREAM, uri)
    Intent.ACTION_SEND_MULTIPLE -> intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(mapOfUrls.values))
  }
  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  // Only activities matching the default category count; each one is granted read access to every
  // URI, on top of the intent flag.
  val resolvedActivityList = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
  if (resolvedActivityList.isNotEmpty())
  {
    for (resolvedActivity in resolvedActivityList)
    {
      val packageName = resolvedActivity.activityInfo.packageName
      for (entry in mapOfUrls)
      {
        context.grantUriPermission(packageName, entry.value, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
    }
    Logger.info("startActivityForIntent\naction=$action\nmapOfUrls=${mapOfUrls.size}\nmime=$mime")
    ActivityCompat.startActivityForResult(context, Intent.createChooser(intent, chooserTitle), 45, null)
    return true
  }
  Logger.warn("No Activity matches found for intent: $intent")
  // No dialog is shown for ACTION_VIEW, which just returns false.
  if (action != Intent.ACTION_VIEW)
  {
    val builder = AlertDialog.Builder(context)
    val msg = context.getString(R.string.share_dialog_can_not_share_message)
    builder.setMessage(String.format(msg, firstKey))
    builder.setPositiveButton(R.string.share_dialog_can_not_share_button_ok) { _, _ -> }
    builder.show()
  }
  return false
}
