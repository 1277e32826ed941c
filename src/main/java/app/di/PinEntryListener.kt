package app.di

/**
 * Runs a destination's operations on the resource kinds given as a bitmask (ResourceKind.toInt):
 * onPinDigits backs them up (with the archive password, if any), onPinCleared only analyzes them.
 */
interface PinEntryListener {
    fun onPinDigits(resourceKinds: Int, pin: CharArray?)

    fun onPinCleared(resourceKinds: Int)
}
