package video.like.wallpaper.data

import com.google.gson.annotations.SerializedName

/**
 * Fields bind to the keys in their SerializedName annotations. A missing key leaves an empty string.
 */
data class GuideItemModel(
    @field:SerializedName("video_url") var videoUrl: String = "",
    @field:SerializedName("image_url") var coverUrl: String = "",
    @field:SerializedName("post_id") var postId: String = "",
)
