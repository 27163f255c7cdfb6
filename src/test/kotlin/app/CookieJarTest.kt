/*
 * Tests CookieManagerCookieJarAdapter, imported as jar, against the shared Android CookieManager.
 * It covers OkHttp round trips through MockWebServer, Secure cookies over https, and the clear
 * operations. Each clear is awaited through awaitCallback, so its completion callback must run
 * before the stored cookies are checked.
 */
package app

import android.webkit.CookieManager
import app.cookies.ClearExceptLambda
import app.cookies.CookieManagerCookieJarAdapter as jar
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.suspendCoroutine

@RunWith(RobolectricTestRunner::class)
class CookieJarTest {

  private val cookies = CookieManager.getInstance()
  /**
   * This is the only URL passed as the kept list in the clear-except tests, and b.test is never
   * listed.
   */
  private val a = "http://a.test/".toHttpUrl()

  private fun set(vararg hostCookies: Pair<String, String>) =
    hostCookies.forEach { (host, cookie) -> cookies.setCookie(host, cookie) }

  /**
   * Cookie header strings for both hosts, where null means the host holds no cookies.
   */
  private fun stored() = listOf(cookies.getCookie("a.test"), cookies.getCookie("b.test"))

  @Test
  fun cookiesSetByOneResponseComeBackInTheNext() = MockWebServer().use { server ->
    val client = OkHttpClient.Builder().cookieJar(jar).build()
    server.enqueue(MockResponse().addHeader("Set-Cookie", "a=1").addHeader("Set-Cookie", "b=2"))
    server.enqueue(MockResponse())
    repeat(2) { client.newCall(Request.Builder().url(server.url("/")).build()).execute().close() }
    // Requests are taken in the order they arrived. The first carried no Cookie header, and the
    // second carries both cookies set by the first response.
    assertEquals(null, server.takeRequest().getHeader("Cookie"))
    assertEquals("a=1; b=2", server.takeRequest().getHeader("Cookie"))
  }

  @Test
  fun secureCookiesLoadForHttps() {
    set("https://a.test" to "s=1; Secure")
    assertEquals("s", jar.loadForRequest("https://a.test/".toHttpUrl()).single().name)
  }

  @Test
  fun clearSessionKeepsPersistentCookies() {
    set("a.test" to "s=1", "a.test" to "p=2; Expires=Fri, 01 Jan 2100 00:00:00 GMT")
    awaitCallback { done -> jar.clearSession(done) }
    // Only the cookie with a future Expires survives, and b.test never had a cookie.
    assertEquals(listOf("p=2", null), stored())
  }

  @Test
  fun clearAllEmptiesEveryHost() {
    set("a.test" to "x=1", "b.test" to "y=2")
    awaitCallback { done -> jar.clearAll(done) }
    assertEquals(listOf(null, null), stored())
  }

  @Test
  fun clearExceptRestoresOnlyWhatThePredicateKeepsForTheListedUrls() {
    set("a.test" to "k=1", "a.test" to "x=2", "b.test" to "k=3")
    awaitCallback { done -> jar.clearAllCookiesExcept(listOf(a), { _, cookie -> cookie.name == "k" }, done) }
    // k=3 is removed even though the predicate would keep it, because b.test is not among the
    // listed URLs.
    assertEquals(listOf("k=1", null), stored())
  }

  @OptIn(DelicateCoroutinesApi::class)
  @Test
  fun clearExceptLambdaResumesItsCallerWithAllTheUrlsCookies() {
    set("a.test" to "x=1", "a.test" to "y=2", "b.test" to "z=3")
    // done runs only after the coroutine suspended in suspendCoroutine is resumed, so
    // awaitCallback returning shows that ClearExceptLambda resumed it.
    awaitCallback { done -> GlobalScope.launch { suspendCoroutine { ClearExceptLambda(it, a)() }; done() } }
    assertEquals(listOf("x=1; y=2", null), stored())
  }
}
