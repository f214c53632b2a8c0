/*
 * Holds one news entry for Gson: SerializedName maps snake_case JSON keys onto the camelCase
 * properties, and each date defaults to the moment the object is constructed.
 */
package com.brireto.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class NewsItem(
        var id: Long = -1,
        var title: String? = null, var description: String? = null,
        @SerializedName("action_text") var actionText: String? = null,
        @SerializedName("is_in_app_link") var isInAppLink: Boolean = true,
        var url: String? = null,
        @SerializedName("publish_at") var publishAt: Date = Date(),
        @SerializedName("complete_at") var completeAt: Date = Date(),
        @SerializedName("updated_at") var updatedAt: Date = Date(),
        @SerializedName("created_at") var createdAt: Date = Date())
