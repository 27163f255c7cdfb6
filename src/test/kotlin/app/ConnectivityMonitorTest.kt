/*
 * Checks ConnectivityMonitor under Robolectric. isConnected follows the shadow's active network
 * info, and each network callback both emits a NetworkState on the monitor's state and writes a
 * debug log entry named after that callback.
 */
package app

import android.net.ConnectivityManager
import android.util.Log
import app.network.ConnectivityMonitor
import app.network.NetworkState
import app.network.NetworkState.Available
import app.network.NetworkState.Failure.Reason.BLOCKED
import app.network.NetworkState.Failure.Reason.LOST
import app.network.NetworkState.Failure.Reason.UNAVAILABLE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConnectivityMonitorTest {

  private val application = RuntimeEnvironment.getApplication()
  /**
   * The shadow lets the tests change the active network and reach the callbacks the monitor
   * registered.
   */
  private val connectivity = shadowOf(application.getSystemService(ConnectivityManager::class.java))
  private val monitor = ConnectivityMonitor(application)

  @Test
  fun isConnectedFollowsTheActiveNetwork() {
    assertTrue(monitor.isConnected())
    connectivity.setActiveNetworkInfo(null)
    assertFalse(monitor.isConnected())
  }

  @Test
  fun eachCallbackEmitsItsStateAndLogsIt() {
    val states = mutableListOf<Any>()
    // Failures are reduced to their reason so the list compares against plain values, while
    // Available is kept as it is.
    monitor.state.subscribe { state -> states += (state as? NetworkState.Failure)?.reason ?: state }
    connectivity.driveCallback()
    // Blocked true maps to BLOCKED, and blocked false maps back to Available.
    assertEquals(listOf(Available, LOST, BLOCKED, Available, UNAVAILABLE), states)
    assertEquals(
        "onAvailable onLost onBlockedStatusChanged onBlockedStatusChanged onUnavailable",
        ShadowLog.getLogsForTag("ConnectivityMonitor").filter { it.type == Log.DEBUG }.joinToString(" ") { it.msg })
  }
}
