package app.restore

import ud.o_2

internal fun <T> Sequence<T>.toMainThreadObservable(): o_2<T> =
        o_2.A(this.asIterable())
                .R(se.a_2.c())
                .F(wd.a_2.a())
