package viewmodel

import androidx.lifecycle.ViewModel as f0_2
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * A simple companion class that holds a function that should be called to initiate that viewModelClass.
 */
class ViewModelInitializer<T : f0_2>(
    val viewModelClass: Class<T>,
    val initializer: CreationExtras.() -> T
)
