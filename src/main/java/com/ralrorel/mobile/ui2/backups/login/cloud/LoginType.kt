package com.ralrorel.mobile.ui2.backups.login.cloud

/**
 * Where a log-in returns to. It is the return-target enum under the name the QR scanner screens use.
 */
typealias LoginType = app.views.ReturnTarget
