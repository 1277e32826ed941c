package com.ralrorel.mobile.ui2.widget

import android.content.Context
import android.os.Build
import android.text.format.Formatter

class FileSizeFormatter {
    companion object {
        private fun formatUnit(context: Context, bytes: Long) : String {
            val formatedBytes = Formatter.formatFileSize(context, bytes)
            // Uses the formatted text after the leading number and spacing as the unit.
            return formatedBytes.dropWhile { it.isDigit() || it == '.' || it == ',' || it.isWhitespace() }  //KB, MB, GB, ...
        }

        /**
         * Divides by the platform's unit base (1000, or 1024 before Android O) while the value is
         * above 900, as the platform does, e.g. 1536 becomes "1.50" with base 1024. The unit
         * comes separately from the platform formatter.
         */
        fun formatSize(context: Context, sizeBytes: Long) : String {
            var size = sizeBytes.toFloat()
            val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 1000f else 1024f
            while (size > 900f)
                size /= base;

            return String.format("%.2f", size) + " " + formatUnit(context, sizeBytes)
        }
    }
}
