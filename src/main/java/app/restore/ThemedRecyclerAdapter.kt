/*
 * Base RecyclerView adapter that wraps its context in three ContextThemeWrappers, using the
 * DefaultState, SelectedState and UnSelectedState styles. All three are created once at
 * construction.
 */
package app.restore

import android.content.Context
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import com.ralrorel.cyberb2c.R

abstract class ThemedRecyclerAdapter<H : RecyclerView.ViewHolder> constructor(context: Context) :
    RecyclerView.Adapter<H>() {
    protected val context: Context

    val defaultStateTheme: ContextThemeWrapper
    val selectedStateTheme: ContextThemeWrapper
    val unselectedStateTheme: ContextThemeWrapper

    /**
     * Every wrapper uses the adapter's context as its base, so they share that context's lifetime.
     */
    init {
        this.context = context
        defaultStateTheme = ContextThemeWrapper(context, R.style.DefaultState)
        selectedStateTheme = ContextThemeWrapper(context, R.style.SelectedState)
        unselectedStateTheme = ContextThemeWrapper(context, R.style.UnSelectedState)
    }
}
