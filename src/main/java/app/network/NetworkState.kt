/*
 * Network status as either available or a failure with its reason.
 */
package app.network

sealed class NetworkState {

  object Available : NetworkState()

  class Failure(val reason: Reason) : NetworkState() {

    enum class Reason {
      BLOCKED,
      LOST,
      UNAVAILABLE
    }
  }
}
