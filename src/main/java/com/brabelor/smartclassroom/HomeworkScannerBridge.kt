/*
 * Routes JSON requests to scanner discovery, saved connections, a scan inbox server and a page
 * store, and always answers with a JSON envelope. call parses the request, picks a handler by the
 * method name and wraps its data with ok true. Any exception from a handler becomes an ok false
 * envelope. The repository's callback-based discovery is turned into a blocking call.
 */
package com.brabelor.smartclassroom

import android.content.Context
import com.brabelor.homeworkscanner.PageStore
import com.brabelor.homeworkscanner.ScannerDevice
import com.brabelor.homeworkscanner.ScannerInboxServer
import com.brabelor.homeworkscanner.ScannerProfileCatalog
import com.brabelor.homeworkscanner.ScannerRepository
import com.brabelor.homeworkscanner.toJsonArray
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class HomeworkScannerBridge(context: Context) {
    private val repository = ScannerRepository(context)
    private val pageStore = PageStore(context)
    private val inbox = ScannerInboxServer(context, pageStore)

    fun call(raw: String): String {
        // Requests longer than 65536 characters are rejected before parsing, still in the failure
        // envelope.
        if (raw.length > 65536) {
            return failure("原生扫描请求过大")
        }
        val request = runCatching { JSONObject(raw) }.getOrNull()
            ?: return failure("原生扫描请求格式无效")
        // A thrown exception, such as getString on a missing connection_id, becomes a failure
        // carrying its message, or a fixed message when it has none.
        return runCatching {
            val params = request.optJSONObject("params") ?: JSONObject()
            val data = when (request.optString("method")) {
                "platform" -> JSONObject()
                    .put("platform", "ANDROID")
                    .put("scanner_inbox", true)
                    .put("scanner_driver", false)
                "discover" -> discoverBlocking()
                "catalog" -> JSONObject()
                    .put("profiles", ScannerProfileCatalog.publicCatalog())
                    .put("connections", repository.connections().map { it.toJson() }.toJsonArray())
                "connect" -> {
                    // Blank strings become null, so the repository sees absent and empty values
                    // the same way.
                    val discoveryId = params.optString("discovery_id").takeIf(String::isNotBlank)
                    val host = params.optString("host").takeIf(String::isNotBlank)
                    // port is null only when the key is absent; a present non-numeric value yields
                    // 0 through optInt.
                    val port = if (params.has("port")) params.optInt("port") else null
                    val name = params.optString("name").takeIf(String::isNotBlank)
                    repository.connect(discoveryId, host, port, name).toJson()
                }
                "startInbox" -> {
                    // The returned connection is unused, but the lookup runs before inbox.start(),
                    // so if it throws, the inbox is not started.
                    repository.findConnection(params.getString("connection_id"))
                    inbox.start()
                }
                "stopInbox" -> inbox.stop()
                "inboxStatus" -> inbox.status()
                "pages" -> JSONObject()
                    .put("pages", pageStore.list().map(pageStore::publicJson).toJsonArray())
                "acknowledge" -> {
                    val ids = params.optJSONArray("page_ids") ?: JSONArray()
                    pageStore.acknowledge((0 until ids.length()).map(ids::getString))
                    JSONObject().put("acknowledged", true)
                }
                else -> throw IllegalArgumentException("不支持的原生扫描操作")
            }
            JSONObject().put("ok", true).put("data", data).toString()
        }.getOrElse { failure(it.message ?: "扫描操作未完成") }
    }

    // Waits up to 8 seconds for the asynchronous discovery callback.
    private fun discoverBlocking(): JSONObject {
        // The countDown/await pair makes the callback's write to result visible to this thread.
        val latch = CountDownLatch(1)
        var result: Result<List<ScannerDevice>> = Result.success(emptyList())
        repository.discover { value ->
            result = value
            latch.countDown()
        }
        // If no callback arrives within 8 seconds, check throws the timeout message; a failed
        // Result is rethrown by getOrThrow.
        check(latch.await(8, TimeUnit.SECONDS)) { "扫描仪发现超时" }
        return JSONObject().put("items", result.getOrThrow().map { it.toJson() }.toJsonArray())
    }

    fun pageFile(pageId: String): File = pageStore.file(pageId)
    fun thumbnailFile(pageId: String): File = pageStore.thumbnailFile(pageId)

    /**
     * Error text is cut to 180 characters.
     */
    private fun failure(message: String): String = JSONObject()
        .put("ok", false)
        .put("error", message.take(180))
        .toString()

    fun close() {
        // The inbox is closed before the repository.
        inbox.close()
        repository.close()
    }
}
