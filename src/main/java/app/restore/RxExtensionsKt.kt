/*
 * Turns a sequence into an Observable that iterates on the io scheduler and delivers on the
 * Android main thread.
 */
package app.restore

import io.reactivex.Observable as o_2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal fun <T> Sequence<T>.toMainThreadObservable(): o_2<T> =
        o_2.fromIterable(this.asIterable())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
