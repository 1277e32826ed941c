package com.ralrorel.mobile.ui2.backups.choose

/**
 * The screen a destination set-up starts from. It is the login screen enum under the name the
 * choose, found and permissions screens use.
 */
typealias FromWhere = app.login.LoginScreen
