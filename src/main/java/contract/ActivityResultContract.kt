package contract

import android.content.Context
import android.content.Intent

/**
 * Describes how an input is turned into an [Intent] for launching an activity and how the
 * activity's result is turned back into a typed output.
 *
 * @param I The type of the input required to execute the contract.
 * @param O The type of the result produced by this contract.
 */
public abstract class ActivityResultContract<I, O> {
    /**
     * Creates the intent used to launch the activity.
     *
     * @param context The [Context] to create the intent with.
     * @param input   The input supplied during launch.
     */
    public abstract fun createIntent(context: Context, input: I): Intent

    /**
     * Converts the result code and the returned intent into the output.
     *
     * @param resultCode The result code returned by the launched activity.
     * @param intent     The returned data, or null if none was returned.
     */
    public abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /**
     * Returns a result that is already available without launching an activity,
     * or null if the activity has to be launched.
     */
    public open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? {
        // By default no result is known in advance, so the activity is always launched.
        return null
    }

    /**
     * A result that is available immediately.
     */
    public class SynchronousResult<T>(public val value: T)
}
