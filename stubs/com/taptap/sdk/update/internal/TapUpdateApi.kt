// Replacement for the TapTap update module's API: asks the update server, whose URL comes from the
// system property tapupdate.url, through OkHttp, and answers on the main thread.
package com.taptap.sdk.update.internal

import com.taptap.sdk.update.bean.UpdateResult
import com.taptap.sdk.update.extension.runOnMain
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

object TapUpdateApi {
    private val client = OkHttpClient()

    interface Callback {
        fun onSuccess(result: UpdateResult)

        fun onError(message: String)
    }

    fun requestUpdateInfo(packageName: String, versionCode: Long, callback: Callback) {
        val url = System.getProperty("tapupdate.url", "").toHttpUrlOrNull()
        if (url == null) {
            runOnMain { callback.onError("update server is not set") }
            return
        }
        val request = Request.Builder().url(
            url.newBuilder()
                .addQueryParameter("package_name", packageName)
                .addQueryParameter("tap_version_code", versionCode.toString())
                .build()
        ).build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnMain { callback.onError(e.message ?: "request failed") }
            }

            override fun onResponse(call: Call, response: Response) {
                val outcome = response.use {
                    try {
                        if (it.isSuccessful) UpdateResult.fromJson(JSONObject(it.body?.string() ?: "")) else "http ${it.code}"
                    } catch (e: Exception) {
                        "bad update info: ${e.message}"
                    }
                }
                runOnMain {
                    if (outcome is UpdateResult) callback.onSuccess(outcome) else callback.onError(outcome.toString())
                }
            }
        })
    }
}
