/*
 * Subclasses ScanResultReceiver without adding members, so it behaves as that receiver.
 */
package com.ralrorel.mobile.util.fake

import app.broadcast.ScanResultReceiver

class SmsReceiver : ScanResultReceiver()
