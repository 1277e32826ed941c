/*
 * Holds a location's archives as a DesktopResourceCollection of DesktopArchiveEntity.
 */
package com.ralrorel.mobile.domain.desktop.entity

import androidx.annotation.Keep

@Keep
class Location(val archives: DesktopResourceCollection<DesktopArchiveEntity>)
