package viewmodel

import androidx.lifecycle.f0_2
import androidx.lifecycle.g0_2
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

    fun build(): g0_2.b_2 {
        // The factory gets its own array, so initializers added after build() do not reach it.
        return InitializerViewModelFactory(*initializers.toTypedArray())
    }

}
