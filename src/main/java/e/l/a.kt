package e.l

import android.util.Log

/**
 * Base of the network callbacks' owner: [a] logs which callback ran, at the given priority.
 */
open class a {

  fun a(priority: Int) {
    Log.println(priority, javaClass.simpleName, Throwable().stackTrace[1].methodName)
  }
}
