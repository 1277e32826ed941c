package viewmodel

import androidx.lifecycle.ViewModel as f0_2
import androidx.lifecycle.ViewModelProvider as g0_2
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * A convenience class to construct ViewModel classes.
 *
 * @property initializers An array of [ViewModelInitializer]s that define how to construct each specific ViewModel.
 */
class InitializerViewModelFactory(
    private vararg val initializers: ViewModelInitializer<*>
) : g0_2.Factory {

    /**
     * Searches in the list of initializers to find the correct one to construct the instance of the
     * requested class. When several initializers match, the last one wins.
     *
     * @param modelClass The `Class` of the `f0_2` that needs to be created.
     * @param extras A [CreationExtras], may be empty if no extras are used with this creation.
     * @return Returns the newly created `f0_2`. Will never return `null`.
     * @throws IllegalArgumentException if no initializer is set for the given `modelClass`.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : f0_2> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Holds the result of the last matching initializer. Every matching initializer is
        // invoked, but only the last result is returned.
        var matches: f0_2? = null
        for (viewModelInitializer in initializers) {
            // Classes are compared for exact equality, so a subclass or superclass of the
            // requested class does not match.
            if (viewModelInitializer.viewModelClass == modelClass) {
                val matcher = viewModelInitializer.initializer.invoke(extras)
                matches = matcher as? f0_2
            }
        }
        if (matches == null)
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")

        // The cast holds because a ViewModelInitializer's initializer returns the same type as its
        // viewModelClass.
        return matches as T
    }

}
