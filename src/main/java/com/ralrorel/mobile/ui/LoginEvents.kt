package com.ralrorel.mobile.ui

import logging.Logger2

/** Marks in the log where a cloud log-in starts talking to the server. */
object LoginEvents {
    fun onLoginStarted() = Logger2.info("Cloud log-in started")
}
