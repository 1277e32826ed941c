package com.ralrorel.mobile.ui

/** A screen driven by a presenter is the ErrorHandler its presenter reports to (one thing, two names). */
typealias PresenterView = ErrorHandler
