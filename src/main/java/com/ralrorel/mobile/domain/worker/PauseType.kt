package com.ralrorel.mobile.domain.worker

/**
 * The pause a user picks for backups (NONE, SHORT, LONG, STOP): the same thing as the project's
 * [app.operation2.TimeInterval], which the destinations view and the pause handling take.
 */
typealias PauseType = app.operation2.TimeInterval
