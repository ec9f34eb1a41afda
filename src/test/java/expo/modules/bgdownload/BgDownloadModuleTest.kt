/*
 * Checks BgDownloadModule against Robolectric's shadow DownloadManager. Functions are invoked by
 * name through the module definition. The id each call returns is then used to read the recorded
 * request, or to set its state before status is queried. Ids arrive as Double and are turned into
 * Long for the shadow lookup.
 */
package expo.modules.bgdownload

import android.app.DownloadManager
import android.app.DownloadManager.STATUS_FAILED
import android.app.DownloadManager.STATUS_PENDING
import android.app.DownloadManager.STATUS_SUCCESSFUL
import android.net.Uri
import android.os.Environment.DIRECTORY_DOWNLOADS
import expo.modules.kotlin.modules.AppContext
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BgDownloadModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = BgDownloadModule().apply { appContext = AppContext(app) }.definition()

  /**
   * The cast makes the test fail with ClassCastException if enqueue returns anything other than a
   * Double id.
   */
  private fun enqueue(fileName: String) = module.call("enqueue", "https://example.org/$fileName", fileName) as Double

  /**
   * The inner shadowOf gives the shadow manager, which looks up the request by its Long id. The
   * outer shadowOf exposes that request's fields for reading and setting.
   */
  private fun request(id: Double) =
    shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id.toLong()))

  /**
   * This is the expected destination: the file name under the app's external Downloads directory.
   */
  private fun file(name: String) = Uri.fromFile(File(app.getExternalFilesDir(DIRECTORY_DOWNLOADS), name))

  @Test
  fun enqueueHandsEachDownloadToDownloadManager() {
    // The shadow manager hands out ids from 0 in enqueue order, so id 1.0 selects the b.zip
    // request.
    assertEquals(listOf(0.0, 1.0), listOf(enqueue("a.apk"), enqueue("b.zip")))
    val request = request(1.0)
    assertEquals(listOf("Duel Edge", "Загрузка обновления b.zip", file("b.zip")),
      listOf(request.title, request.description, request.destination))
  }

  @Test
  fun statusReportsWhatEachStateHas() {
    request(enqueue("a.apk")).apply { status = STATUS_SUCCESSFUL; totalSize = 10; bytesSoFar = 10 }
    request(enqueue("b.zip")).status = STATUS_FAILED
    request(enqueue("c.zip")).apply { status = STATUS_PENDING; totalSize = 10; bytesSoFar = 4 }

    assertEquals(mapOf("status" to STATUS_SUCCESSFUL, "bytes" to 10L, "total" to 10L, "localUri" to file("a.apk").toString()),
      module.call("status", 0.0))
    // A failed request with no sizes set reports 0 for bytes and total, and carries a reason entry
    // instead of localUri.
    assertEquals(mapOf("status" to STATUS_FAILED, "bytes" to 0L, "total" to 0L, "reason" to 0), module.call("status", 1.0))
    // A pending download has neither a localUri nor a reason entry.
    assertEquals(mapOf("status" to STATUS_PENDING, "bytes" to 4L, "total" to 10L), module.call("status", 2.0))
    // An id with no request gives an empty map, not an error.
    assertEquals(emptyMap<String, Any>(), module.call("status", 99.0))
    // An AppContext whose context is null must make status throw with the message "no context".
    val noContext = BgDownloadModule().apply { appContext = AppContext(null) }.definition()
    assertEquals("no context", assertThrows(IllegalStateException::class.java) { noContext.call("status", 0.0) }.message)
  }
}
