package com.ralrorel.mobile.ui2.newappinstallation

import app.accountinfo.AccountInfoPresenter
import app.accountinfo.AccountInfoView
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import com.ralrorel.cyberb2c.R
import logging.Logger2

class InstallNewAppFragment : Fragment(), AccountInfoView {

    private lateinit var presenter: AccountInfoPresenter
    private lateinit var closeButton: AppCompatImageButton
    private lateinit var downloadButton: AppCompatButton
    private lateinit var accountNameTextView: TextView
    private lateinit var accountInfo: ViewGroup

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new presenter is made each time the view is created, and onDestroyView clears its
        // account info.
        presenter = AccountInfoPresenter(this)
        return inflater.inflate(R.layout.fragment_install_new_app, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.clearAccountInfo()
    }

    override fun showAccountName(accountName: String) {
        accountNameTextView.text = accountName
        // The account block becomes visible only once a name has been delivered.
        accountInfo.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Fetching on each resume refreshes the name after the user returns to the screen.
        presenter.fetchAccountName()
    }

    private fun buildMarketIntent(): Intent {
        // The link's id parameter is whatever getDefaultAccountName returns.
        val id = presenter.getDefaultAccountName()
        return Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id"))
    }

    private fun canResolveMarket(): Boolean = buildMarketIntent().resolveActivity(requireActivity().packageManager) != null

    override fun refreshView() {
        // The earlier resolve check does not guarantee success at click time, so
        // ActivityNotFoundException is caught and shown as a toast.
        try {
            startActivity(buildMarketIntent())
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), getString(R.string.unable_to_open_google_play), Toast.LENGTH_LONG).show()
            Logger2.error("Unable to open Google Play")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        closeButton = view.findViewById(R.id.close_button)
        downloadButton = view.findViewById(R.id.download_new_version_button)
        accountNameTextView = view.findViewById(R.id.account_name)
        accountInfo = view.findViewById(R.id.account_info)

        closeButton.setOnClickListener {
            // Closing finishes the whole host activity, not only this fragment.
            requireActivity().finish()
        }

        if (canResolveMarket()) {
            downloadButton.setOnClickListener {
                presenter.refreshView()
            }
        } else {
            // Nothing can open the store link, so the download button is hidden
            downloadButton.visibility = View.GONE
        }
    }
}
