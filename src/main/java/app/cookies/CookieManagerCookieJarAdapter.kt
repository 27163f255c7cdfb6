/*
 * Lets OkHttp and Android's WebView cookie store share one set of cookies, keyed by scheme and
 * host. Requests read cookies through loadForRequest, and responses write them through saveCookies
 * followed by flush. The clear operations suspend until CookieManager's asynchronous removal
 * callback fires, and the callback-style wrappers run them in a launched coroutine. Clearing with
 * exceptions takes a snapshot of the cookies to keep, wipes everything, then writes the snapshot
 * back.
 */
package app.cookies

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * An implementation of [CookieJar] backed by Android's [CookieManager].
 */
object CookieManagerCookieJarAdapter : CookieJar {

    private val scope: CoroutineScope = GlobalScope

    val cookieManager: CookieManager
        get() = CookieManager.getInstance()

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // getCookie returns all cookies for the host as one "a=1; b=2" string, or null when there
        // are none. Only the scheme and host are used, so the path does not narrow the result.
        val serializedCookies = cookieManager.getCookie("${url.scheme}://${url.host}") ?: return emptyList()
        // Splitting on ';' leaves leading spaces on later pieces, and any piece that Cookie.parse
        // rejects becomes null and is dropped.
        return serializedCookies
            .split(";")
            .mapNotNull { serializedCookie -> Cookie.parse(url, serializedCookie) }
    }

    @Synchronized
    fun saveCookies(url: HttpUrl, cookies: List<Cookie>) {
        // Each cookie is set separately, serialized with its attributes by Cookie.toString, under
        // the same scheme-plus-host key that loadForRequest reads.
        cookies.forEach { cookie -> cookieManager.setCookie("${url.scheme}://${url.host}", cookie.toString()) }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        saveCookies(url, cookies)
        cookieManager.flush()
    }

    suspend fun clearSessionCookies() {
        // Suspends until CookieManager reports that removal is done, and the store is flushed
        // before the caller resumes.
        suspendCoroutine { continuation ->
            runOnMainThread {
                cookieManager.removeSessionCookies {
                    cookieManager.flush()
                    continuation.resume(Unit)
                }
            }
        }
    }

    @Synchronized
    fun clearSession(callback: (() -> Unit)?) {
        // Returns at once, and the callback runs later on the coroutine's thread, not on the
        // caller's thread.
        scope.launch {
            clearSessionCookies()
            callback?.invoke()
        }
    }

    suspend fun clearAllCookies() {
        suspendCoroutine { continuation ->
            runOnMainThread {
                cookieManager.removeAllCookies {
                    cookieManager.flush()
                    continuation.resume(Unit)
                }
            }
        }
    }

    @Synchronized
    fun clearAll(callback: (() -> Unit)?) {
        scope.launch {
            clearAllCookies()
            callback?.invoke()
        }
    }

    @Synchronized
    fun clearAllCookiesExcept(
        urlsToCheck: Collection<HttpUrl>,
        predicateCookiesToKeep: (url: HttpUrl, cookie: Cookie) -> Boolean,
        callback: (() -> Unit)?
    ) {
        // Collect the cookies to keep before everything is wiped, then restore them
        val cookies = urlsToCheck
            .associateWith { url -> loadForRequest(url) }
            .map { (url, cookies) -> url to cookies.filter { cookie -> predicateCookiesToKeep(url, cookie) } }
        scope.launch {
            clearAllCookies()

            cookies.forEach { (url, cookies) -> saveCookies(url, cookies) }
            cookieManager.flush()

            callback?.invoke()
        }
    }

    @Synchronized
    fun clearCookiesExcept(
        urlToCheck: HttpUrl,
        predicateCookiesToKeep: (url: HttpUrl, cookie: Cookie) -> Boolean,
        callback: (() -> Unit)?
    ): Unit = clearAllCookiesExcept(urlsToCheck = setOf(urlToCheck), predicateCookiesToKeep, callback)

    /**
     * Uses the calling thread's Looper if it has one, otherwise the main Looper. The work is
     * always posted, so it runs later rather than inline.
     */
    fun runOnMainThread(callback: () -> Unit) {
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).post {
            callback()
        }
    }
}
