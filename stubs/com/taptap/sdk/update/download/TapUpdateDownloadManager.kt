// Replacement for the TapTap update module's downloader: fetches the TapTap client through OkHttp
// into the app's cache with progress, can restart the last task, clears the cache, and hands a
// downloaded APK to the system installer.
package com.taptap.sdk.update.download

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.taptap.sdk.update.extension.runOnMain
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object TapUpdateDownloadManager {
    private val client = OkHttpClient()
    private var lastTask: Task? = null

    interface DownloadListener {
        fun onProgress(progress: Int, bytesPerSecond: Long)

        fun onSuccess(file: File)

        fun onFailure(code: Int, message: String)
    }

    private class Task(val context: Context, val url: String, val fileName: String, val listener: DownloadListener)

    private fun cacheDir(context: Context) = File(context.cacheDir, "tap_update")

    /** Downloads url into the cache as fileName (taptap.apk when null). */
    fun download(context: Context, url: String, fileName: String?, listener: DownloadListener) {
        val task = Task(context.applicationContext, url, fileName ?: "taptap.apk", listener)
        lastTask = task
        run(task)
    }

    fun restartTask() {
        lastTask?.let { run(it) }
    }

    fun clearCache(context: Context) {
        cacheDir(context).deleteRecursively()
    }

    fun installAPK(context: Context, file: File, isManualClick: Boolean) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra("manual", isManualClick)
        context.startActivity(intent)
    }

    private fun run(task: Task) {
        val request = try {
            Request.Builder().url(task.url).build()
        } catch (e: IllegalArgumentException) {
            runOnMain { task.listener.onFailure(-20, "bad url ${task.url}") }
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnMain { task.listener.onFailure(-1, e.message ?: "download failed") }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use { save(task, it) }
                } catch (e: IOException) {
                    runOnMain { task.listener.onFailure(-1, e.message ?: "download failed") }
                }
            }
        })
    }

    private fun save(task: Task, response: Response) {
        val body = response.body
        if (!response.isSuccessful || body == null) {
            runOnMain { task.listener.onFailure(response.code, "http ${response.code}") }
            return
        }
        val dir = cacheDir(task.context).apply { mkdirs() }
        val file = File(dir, task.fileName)
        val total = body.contentLength()
        val started = System.nanoTime()
        var done = 0L
        var lastPercent = -1
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    val percent = if (total > 0) (done * 100 / total).toInt() else 0
                    if (percent != lastPercent) {
                        lastPercent = percent
                        val seconds = maxOf((System.nanoTime() - started) / 1e9, 1e-3)
                        val speed = (done / seconds).toLong()
                        runOnMain { task.listener.onProgress(percent, speed) }
                    }
                }
            }
        }
        runOnMain { task.listener.onSuccess(file) }
    }
}
