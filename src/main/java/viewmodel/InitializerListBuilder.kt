package viewmodel

import androidx.lifecycle.ViewModel as f0_2
import androidx.lifecycle.ViewModelProvider as g0_2
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * Builds a list of view model initializers to be later on used to a ViewModelFactory
 */
class InitializerListBuilder {

    private var initializers: MutableList<ViewModelInitializer<*>> = mutableListOf()

    fun <T : f0_2> addInitializer(clazz: KClass<T>, initializer: CreationExtras.() -> T) {
        // Keeps insertion order, so a later initializer for the same class overrides an earlier
        // one in the factory.
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }

    fun build(): g0_2.Factory {
        // The factory gets its own array, so initializers added after build() do not reach it.
        return InitializerViewModelFactory(*initializers.toTypedArray())
    }

}
