/*
 * Host activity that hides any action bar and then sets activity_new_app_installation as its
 * content.
 */
package com.ralrorel.mobile.ui2.newappinstallation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ralrorel.cyberb2c.R

class NewAppInstallationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_new_app_installation)
    }
}
