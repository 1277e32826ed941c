/*
 * Inflates R.layout.fragment_placeholder as a holder for child fragments. On attach it registers
 * the context as a back stack listener on its child fragment manager, so a context that is not
 * such a listener throws ClassCastException. As a BaseFragment, it also needs that context to be a
 * FragmentNavigation.
 */
package com.ralrorel.mobile.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.ralrorel.cyberb2c.R

open class PlaceholderFragment : BaseFragment() {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_placeholder, container, false)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The hosting activity follows back stack changes of the child fragments.
    childFragmentManager.addOnBackStackChangedListener(
      context as FragmentManager.OnBackStackChangedListener
    )
  }

}
