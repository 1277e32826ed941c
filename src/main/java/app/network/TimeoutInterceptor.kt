package app.network

import fj.k_2
import li.d0_2
import li.w_2
import java.util.concurrent.TimeUnit

class TimeoutInterceptor : w_2 {
    override fun a(chain: w_2.a_2): d0_2 {
        var updatedRequest = chain.g()
        var timeout = 0
        // A "timeout" entry takes priority over the method annotation and is not forwarded.
        if (updatedRequest.j().r().contains(TIMEOUT)) {
            // Non-numeric text makes toInt throw; a missing value gives zero.
            timeout =
                updatedRequest.j().q(TIMEOUT)?.toInt() ?: 0
            updatedRequest =
                updatedRequest.h()
                    .j(updatedRequest.j().k().q(TIMEOUT).c())
                    .b()
        }
        // Zero or negative skips this override, so the annotation check below still runs.
        if (timeout > 0) {
            return chain
                .c(timeout, TimeUnit.MILLISECONDS)
                .e(timeout, TimeUnit.MILLISECONDS)
                .a(timeout, TimeUnit.MILLISECONDS)
                .b(updatedRequest)
        }
        val invocation = chain.g().i(k_2::class.java)
        val timeoutAnnotation = invocation?.a()?.let { method ->
            method.getAnnotation(Timeout::class.java)
        }
        if (timeoutAnnotation != null) {
            return chain
                .c(timeoutAnnotation.value, TimeUnit.MILLISECONDS)
                .e(timeoutAnnotation.value, TimeUnit.MILLISECONDS)
                .a(timeoutAnnotation.value, TimeUnit.MILLISECONDS)
                .b(updatedRequest)
        }
        // With neither source, the chain's existing timeouts apply.
        return chain.b(updatedRequest)
    }

    companion object {
        const val TIMEOUT = "timeout"
    }
}
