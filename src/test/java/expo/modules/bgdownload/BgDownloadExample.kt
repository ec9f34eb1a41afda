/*
 * Runs BgDownloadModule's functions by name, as a host would, and prints each call with its
 * arguments and result. The local call helper turns any exception into a printed failure and a
 * null result. A null result from enqueue skips the status query for that pair.
 */
package expo.modules.bgdownload

import expo.modules.kotlin.modules.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Plays the Expo host: enqueues each url and file name pair in -Ddownloads, then asks its status. */
@RunWith(RobolectricTestRunner::class)
class BgDownloadExample {
  @Test
  fun run() {
    val module = BgDownloadModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }.definition()
    fun call(function: String, vararg args: Any?): Any? {
      val shown = "${module.name}.$function(${args.joinToString()})"
      return try {
        module.call(function, *args).also { println("$shown = $it") }
      } catch (e: Exception) {
        println("$shown failed: ${e.message}")
        null
      }
    }
    // The property is split on spaces, with empty pieces dropped, and then paired: "u1 a.apk u2
    // b.zip" gives [u1, a.apk] and [u2, b.zip], while an unset property gives no pairs.
    System.getProperty("downloads", "").split(" ").filter(String::isNotEmpty).chunked(2).forEach { (url, fileName) ->
      call("enqueue", url, fileName)?.let { call("status", it) }
    }
  }
}
