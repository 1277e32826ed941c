/*
 * Maps each ResourceKind to its general or phone-specific display-name string resource, and parses
 * HTML strings into styled text.
 */
package app.util

import android.text.Html
import android.text.Spanned
import androidx.annotation.StringRes
import app.model.ResourceKind
import com.ralrorel.cyberb2c.R

object ResourceStrings
{
  fun toSpanned(s: String): Spanned
  {
    // Legacy mode separates block elements such as paragraphs with blank lines.
    return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY)
  }

  @StringRes
  fun getResourceNameRes(resourceKind: ResourceKind): Int
  {
    // As an expression this when must cover every ResourceKind, so a new kind will not compile
    // until it gets a string here and in getPhoneResourceNameRes.
    return when (resourceKind)
    {
      ResourceKind.Contacts -> R.string.resource_contacts_name
      ResourceKind.Photos -> R.string.resource_photos_name
      ResourceKind.Videos -> R.string.resource_videos_name
      ResourceKind.Calendars -> R.string.resource_calendars_name
      ResourceKind.Messages -> R.string.resource_messages_name
      ResourceKind.Reminders -> R.string.resource_reminders_name
    }
  }

  @StringRes
  fun getPhoneResourceNameRes(resourceKind: ResourceKind): Int
  {
    return when (resourceKind)
    {
      ResourceKind.Contacts -> R.string.phone_resource_contacts_name
      ResourceKind.Photos -> R.string.phone_resource_photos_name
      ResourceKind.Videos -> R.string.phone_resource_videos_name
      ResourceKind.Calendars -> R.string.phone_resource_calendars_name
      ResourceKind.Messages -> R.string.phone_resource_messages_name
      ResourceKind.Reminders -> R.string.phone_resource_reminders_name
    }
  }
}
