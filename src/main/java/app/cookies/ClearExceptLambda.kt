/*
 * Clears every cookie except those of the given URL's host, then resumes the stored continuation
 * once they are restored.
 */
package app.cookies

import okhttp3.HttpUrl
import kotlin.coroutines.Continuation

class ClearExceptLambda(val continuation: Continuation<Unit>, val url: HttpUrl) : () -> Unit {

    override fun invoke() {
        CookieManagerCookieJarAdapter.clearCookiesExcept(
            urlToCheck = url,
            predicateCookiesToKeep = KeepAllPredicate,
            callback = ResumeContinuation(this),
        )
    }
}
