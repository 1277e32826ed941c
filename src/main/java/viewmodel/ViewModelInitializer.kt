package viewmodel

import androidx.lifecycle.f0_2

/**
 * A simple companion class that holds a function that should be called to initiate that viewModelClass.
 */
class ViewModelInitializer<T : f0_2>(
    val viewModelClass: Class<T>,
    val initializer: CreationExtras.() -> T
)
