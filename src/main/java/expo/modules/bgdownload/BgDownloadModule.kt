/*
 * Exposes Android's DownloadManager to JavaScript through two stateless functions. enqueue starts
 * a download into the app's external Downloads folder and returns its id, and status looks that id
 * up again. The id travels as a Double and is turned back into a Long, so callers must pass back
 * exactly what enqueue returned.
 */
package expo.modules.bgdownload

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BgDownloadModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("BgDownload")

    Function("enqueue") { url: String, fileName: String ->
      val ctx = appContext.reactContext ?: throw IllegalStateException("no context")
      val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      val req = DownloadManager.Request(Uri.parse(url)).apply {
        setTitle("Duel Edge")
        setDescription("Загрузка обновления $fileName")
        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, fileName)
        setAllowedOverMetered(true)
        setAllowedOverRoaming(true)
      }
      val id = dm.enqueue(req)
      // JavaScript numbers are doubles, and ids up to 2^53 survive the round trip exactly.
      id.toDouble()
    }

    Function("status") { id: Double ->
      val ctx = appContext.reactContext ?: throw IllegalStateException("no context")
      val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      val q = DownloadManager.Query().setFilterById(id.toLong())
      val map = mutableMapOf<String, Any?>()
      dm.query(q).use { c ->
        if (c.moveToFirst()) {
          val statusIdx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
          val bytesIdx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
          val totalIdx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
          map["status"] = c.getInt(statusIdx)
          map["bytes"] = c.getLong(bytesIdx)
          map["total"] = c.getLong(totalIdx)
          // Only a successful download gets localUri and only a failed one gets reason. Pending,
          // running or paused downloads report just status, bytes and total.
          if (map["status"] == DownloadManager.STATUS_SUCCESSFUL) {
            val uriIdx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
            map["localUri"] = c.getString(uriIdx)
          }
          if (map["status"] == DownloadManager.STATUS_FAILED) {
            val reasonIdx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
            map["reason"] = c.getInt(reasonIdx)
          }
        }
      }
      map
    }
  }
}
