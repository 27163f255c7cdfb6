// Stand-in for androidx.core (an AAR no registry here serves): only the member this library calls.
package androidx.core.content

import android.content.Context

object ContextCompat {

  @JvmStatic
  fun <T> getSystemService(context: Context, serviceClass: Class<T>): T? =
    context.getSystemService(serviceClass)
}
