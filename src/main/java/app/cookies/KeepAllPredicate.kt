/*
 * Predicate that accepts every cookie, so clearing-except keeps all cookies of the checked URLs.
 */
package app.cookies

import okhttp3.Cookie
import okhttp3.HttpUrl

object KeepAllPredicate : (HttpUrl, Cookie) -> Boolean {

    override fun invoke(url: HttpUrl, cookie: Cookie) = true
}
