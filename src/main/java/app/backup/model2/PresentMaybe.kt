package app.backup.model2

/**
 * toString prints only the wrapped value, without any wrapper name.
 */
class PresentMaybe<T> (val value: T) : MaybeBase<T>(){
    override fun toString(): String {
        return value.toString()
    }
}
