package com.ralrorel.mobile.domain.serialization

import items.AddedItem

/**
 * What a serializer makes of a device resource: the analyzed item that is stored and uploaded.
 */
typealias AddedResource<T> = AddedItem<T>
