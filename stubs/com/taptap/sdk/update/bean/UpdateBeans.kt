// Replacement for the TapTap update module's data: the update server's answer and the texts the
// update dialog shows.
package com.taptap.sdk.update.bean

import org.json.JSONObject

data class UpdateFuncLink(val title: String, val url: String)

data class DownloadInfo(val urlTpl: String?)

/** The answer to an update request; needUpdate says whether this game has to be updated. */
data class UpdateResult(
    val needUpdate: Boolean,
    val notify: Boolean,
    val appInfo: String,
    val links: List<UpdateFuncLink>,
    val download: DownloadInfo?,
    val updateUriTpl: String?,
    val webInstallUrl: String?
) {
    companion object {
        fun fromJson(json: JSONObject): UpdateResult {
            val links = json.optJSONArray("links")?.let { array ->
                (0 until array.length()).map { index ->
                    val link = array.getJSONObject(index)
                    UpdateFuncLink(link.optString("title"), link.optString("url"))
                }
            }
            return UpdateResult(
                json.optBoolean("need_update"),
                json.optBoolean("notify"),
                json.optString("app_info"),
                links ?: emptyList(),
                json.optJSONObject("download")?.let { DownloadInfo(it.optString("url_tpl").ifEmpty { null }) },
                json.optString("update_uri_tpl").ifEmpty { null },
                json.optString("web_install_url").ifEmpty { null }
            )
        }
    }
}

/** What a forced update says, for when no update request has answered. */
data class ForceUpdateResult(val updateUri: String?, val appInfo: String?, val links: List<UpdateFuncLink>?)

class UIInformation private constructor(
    val updateTitle: String,
    val appInfo: String?,
    val linkList: List<UpdateFuncLink>
) {
    class Builder {
        private var updateTitle = ""
        private var appInfo: String? = null
        private var linkList: List<UpdateFuncLink> = emptyList()

        fun setUpdateTitle(title: String) = apply { updateTitle = title }

        fun setAppInfo(info: String?) = apply { appInfo = info }

        fun setLinkList(links: List<UpdateFuncLink>?) = apply { linkList = links ?: emptyList() }

        fun build() = UIInformation(updateTitle, appInfo, linkList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
