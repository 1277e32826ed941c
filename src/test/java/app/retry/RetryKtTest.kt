package app.retry

import cloud.ellazo.UserApi
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.exception.MissingResponseBodyException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import standin.Received
import standin.Reply
import standin.StandInServer

/** The retry rules of the calls to the cloud's infrastructure servers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RetryKtTest {
    private class Scripted(vararg replies: Reply) : StandInServer() {
        private val queue = ArrayDeque(replies.toList())
        override fun handle(request: Received) = queue.removeFirstOrNull() ?: Reply.json("{}", 599)
    }

    private var server: Scripted? = null

    private fun callWith(vararg replies: Reply) = Scripted(*replies).apply { start() }.let {
        server = it
        Retrofit.Builder().baseUrl(it.url).addConverterFactory(GsonConverterFactory.create()).build()
            .create(UserApi::class.java).getUser(it.url + "users/me")
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    @Test
    fun aGatewayErrorIsRetriedAndAClientErrorIsNot() {
        val user = callWith(Reply.json("{}", 503), Reply.json("""{"login":"u"}""")).retryForBody()
        assertEquals("u", user.login)
        assertEquals(2, server!!.received.size)

        val notFound = assertThrows(HttpResponseException::class.java) { callWith(Reply.json("{}", 404)).retry() }
        assertEquals(404, notFound.code)
        assertEquals(1, server!!.received.size)
    }

    @Test
    fun anotherServerErrorIsRetriedThreeTimesOnly() {
        val failure = assertThrows(HttpResponseException::class.java) {
            callWith(*Array(5) { Reply.json("{}", 500) }).retry()
        }
        assertEquals(500, failure.code)
        assertEquals(4, server!!.received.size)
    }

    @Test
    fun aSuccessWithoutABodyIsAnError() {
        assertThrows(MissingResponseBodyException::class.java) { callWith(Reply.empty(204)).retryForBody() }
    }
}
