package com.ralrorel.mobile.ui2.widget

import android.content.Context
import android.text.format.Formatter

class FileSizeFormatter {
    companion object {
        private fun formatUnit(context: Context, bytes: Long) : String {
            val formatedBytes = Formatter.formatFileSize(context, bytes)
            // Uses the last two characters of the formatted text as the unit.
            return formatedBytes.substring(formatedBytes.length - 2)  //KB, MB, GB, ...
        }

        /**
         * Divides by 1024 until the value is at most 1024, e.g. 1536 becomes "1.50". The unit
         * comes separately from the platform formatter.
         */
        fun formatSize(context: Context, sizeBytes: Long) : String {
            var size = sizeBytes.toFloat()
            while (size / 1024 > 1)
                size /= 1024;

            return String.format("%.2f", size) + " " + formatUnit(context, sizeBytes)
        }
    }
}
