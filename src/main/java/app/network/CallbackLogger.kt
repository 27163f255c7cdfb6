package app.network

import android.util.Log

/**
 * Base of the network callbacks' owner: [log] logs which callback ran, at the given priority.
 */
open class CallbackLogger {

  fun log(priority: Int) {
    Log.println(priority, javaClass.simpleName, Throwable().stackTrace[1].methodName)
  }
}
