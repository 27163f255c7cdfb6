/*
 * Callback that resumes the owning ClearExceptLambda's continuation with Unit once clearing
 * finishes.
 */
package app.cookies

import kotlin.coroutines.resume

class ResumeContinuation(private val owner: ClearExceptLambda) : () -> Unit {

    override fun invoke() {
        owner.continuation.resume(Unit)
    }
}
