/*
 * Provides two shared test helpers and a walkthrough that prints results instead of asserting
 * them. awaitCallback turns a completion callback into a blocking wait, and driveCallback replays
 * a fixed sequence of network events on the single registered callback. Example.run first
 * exercises the cookie jar against MockWebServer and then the connectivity monitor, printing the
 * cookies of each host after each step.
 */
package app

import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.webkit.CookieManager
import app.cookies.ClearExceptLambda
import app.cookies.CookieManagerCookieJarAdapter as jar
import app.network.ConnectivityMonitor
import app.network.NetworkState
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.coroutines.suspendCoroutine

/** Runs [start] and idles the main looper until the callback it is handed has run. */
fun awaitCallback(start: (() -> Unit) -> Unit) {
  val done = CountDownLatch(1)
  start { done.countDown() }
  // Polls up to 500 times at 10 ms, about 5 s in all, idling the main looper between waits so
  // callbacks posted there can run; it returns as soon as the latch opens.
  repeat(500) { if (done.await(10, MILLISECONDS)) return else shadowOf(getMainLooper()).idle() }
  error("the callback never ran")
}

/** Drives the one callback registered here: available, lost, blocked, unblocked, unavailable. */
fun ShadowConnectivityManager.driveCallback() {
  val network = ShadowNetwork.newInstance(1)
  // single throws unless exactly one callback is registered.
  networkCallbacks.single().run {
    onAvailable(network)
    onLost(network)
    onBlockedStatusChanged(network, true)
    onBlockedStatusChanged(network, false)
    onUnavailable()
  }
}

/** The caller's part once for each job, printing what comes back; Robolectric stands in for Android. */
@RunWith(RobolectricTestRunner::class)
class Example {

  @OptIn(DelicateCoroutinesApi::class)
  @Test
  fun run() {
    val cookies = CookieManager.getInstance()
    MockWebServer().use { server ->
      val client = OkHttpClient.Builder().cookieJar(jar).build()
      val url = server.url("/")
      val other = url.newBuilder().host("127.0.0.1").build()
      val hosts = { "${url.host}: ${cookies.getCookie(url.host)}, ${other.host}: ${cookies.getCookie(other.host)}" }
      server.enqueue(MockResponse().addHeader("Set-Cookie", "a=1").addHeader("Set-Cookie", "b=2"))
      // This makes three responses in all, one for each of the three requests below.
      repeat(2) { server.enqueue(MockResponse()) }
      listOf(url, url, other).forEach { client.newCall(Request.Builder().url(it).build()).execute().close() }
      // The first request is discarded, since it went out before any cookie was set.
      server.takeRequest()
      println("next request sends Cookie: ${server.takeRequest().getHeader("Cookie")}")
      println("other host sends Cookie: ${server.takeRequest().getHeader("Cookie")}")
      println("cookies: ${hosts()}")

      // A persistent cookie, so the clearSession step has something that outlives the session.
      cookies.setCookie(url.host, "c=3; Expires=Fri, 01 Jan 2100 00:00:00 GMT")
      awaitCallback { done -> jar.clearSession(done) }
      println("after clearSession: ${hosts()}")
      awaitCallback { done -> jar.clearAll(done) }
      println("after clearAll: ${hosts()}")

      cookies.setCookie(url.host, "a=1"); cookies.setCookie(url.host, "b=2"); cookies.setCookie(other.host, "a=1")
      awaitCallback { done -> jar.clearCookiesExcept(url, { _, cookie -> cookie.name == "a" }, done) }
      println("after clearCookiesExcept keeping a: ${hosts()}")
      // Sets b=2 and the other host's a=1 again before ClearExceptLambda runs.
      cookies.setCookie(url.host, "b=2"); cookies.setCookie(other.host, "a=1")
      awaitCallback { done -> GlobalScope.launch { suspendCoroutine { ClearExceptLambda(it, url)() }; done() } }
      println("after ClearExceptLambda resumed: ${hosts()}")
    }

    // The connectivity part starts after the server block has closed the server.
    val application = RuntimeEnvironment.getApplication()
    val monitor = ConnectivityMonitor(application)
    println("isConnected: ${monitor.isConnected()}")
    monitor.state.subscribe { state ->
      println("state: ${if (state is NetworkState.Failure) "Failure ${state.reason}" else "Available"}")
    }
    // Each replayed event prints one state line through the subscriber above.
    shadowOf(application.getSystemService(ConnectivityManager::class.java)).driveCallback()
  }
}
