/*
 * Helpers for backup code: an interruption check and a shared octet-stream media type.
 */
package app.backup2

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

private fun throwIfInterrupted() {
  // Thread.interrupted also clears the flag, so a second check passes.
  if (Thread.interrupted()) {
    throw InterruptedException("Backup was interrupted")
  }
}

fun checkInterrupted() = throwIfInterrupted()

private val octetStreamType = "application/octet-stream".toMediaType()

val getOctetStreamType: MediaType
  get() = octetStreamType
