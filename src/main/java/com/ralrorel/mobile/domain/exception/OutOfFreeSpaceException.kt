/*
 * Thrown as an IOException when a file at the given path needs more bytes than are free; all three
 * values go into the message.
 */
package com.ralrorel.mobile.domain.exception

import java.io.IOException

class OutOfFreeSpaceException(requestedFilePath: String,
                              requestedBytes: Long,
                              availableFreeSpace: Long) :
    IOException("Available free space is less than required: " +
            "requested=$requestedBytes, " +
            "available=$availableFreeSpace, " +
            "path=$requestedFilePath")
