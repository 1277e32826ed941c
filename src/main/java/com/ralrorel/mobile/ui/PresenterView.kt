package com.ralrorel.mobile.ui

/** A screen driven by a presenter: the presenter reports its errors to it. */
interface PresenterView : ErrorHandler
