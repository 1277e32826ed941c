/*
 * Compares two lists position by position with a supplied predicate; the default treats two nulls
 * at one index as unequal.
 */
package app.util

fun <E> List<E>.areListsEqual(list2: List<E>, equalser: (E, E) -> Boolean = { p1, p2 -> p1 != null && p1 == p2 }): Boolean{
    if (size != list2.size){
        return false
    }
    for ((i, e) in withIndex()){
        if (!equalser(e, list2[i])){
            return false
        }
    }
    return true
}
