/*
 * Adapts a single lambda to Android's TextWatcher and forwards only afterTextChanged with the
 * edited text; the before and on-change callbacks do nothing.
 */
package app.util

import android.text.Editable
import android.text.TextWatcher

class AfterTextChangedWatcher(afterTextChangedFunc: (Editable) -> Unit) : TextWatcher
{
  private val afterTextChangedCallback: (Editable) -> Unit = afterTextChangedFunc

  override fun afterTextChanged(s: Editable)
  {
    afterTextChangedCallback(s)
  }

  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
  {
  }

  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
  {
  }
}
