/*
 * Tracks system connectivity and publishes it as NetworkState values on state. The constructor
 * registers one callback for a default NetworkRequest, and each callback event is logged and
 * mapped to an Available or Failure emission. isConnected instead queries the active network
 * directly. Without a ConnectivityManager service, nothing is registered.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.util.Log
import androidx.core.content.ContextCompat
import app.network.NetworkState.Failure.Reason.BLOCKED
import app.network.NetworkState.Failure.Reason.LOST
import app.network.NetworkState.Failure.Reason.UNAVAILABLE
import app.stream.EventStream

class ConnectivityMonitor(context: Context) : CallbackLogger() {

  /**
   * The application context is kept so the long-lived callback registration does not hold the
   * caller's context.
   */
  private val appContext = context.applicationContext
  val state = EventStream<NetworkState>()
  private val callback by lazy { ConnectivityCallback() }

  init {
    ContextCompat.getSystemService(appContext, ConnectivityManager::class.java)
        ?.let { connectivityManager ->
          connectivityManager.registerNetworkCallback(
              NetworkRequest.Builder().build(),
              callback
          )
        }
  }

  /**
   * A missing service or null active network info both give false.
   */
  fun isConnected() =
    ContextCompat.getSystemService(appContext, ConnectivityManager::class.java)
        ?.let { it.activeNetworkInfo?.isConnected } ?: false

  inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
      log(Log.DEBUG)
      state.emit(NetworkState.Available)
    }

    override fun onBlockedStatusChanged(
      network: Network,
      blocked: Boolean
    ) {
      log(Log.DEBUG)
      // An unblocked change emits Available, clearing an earlier BLOCKED failure without waiting
      // for onAvailable.
      state.emit(
          when {
            blocked -> NetworkState.Failure(BLOCKED)
            else -> NetworkState.Available
          }
      )
    }

    override fun onLost(network: Network) {
      log(Log.DEBUG)
      state.emit(NetworkState.Failure(LOST))
    }

    override fun onUnavailable() {
      log(Log.DEBUG)
      state.emit(NetworkState.Failure(UNAVAILABLE))
    }
  }
}
