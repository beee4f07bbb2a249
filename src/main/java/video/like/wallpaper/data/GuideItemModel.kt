package video.like.wallpaper.data

import j0.b_2

/**
 * Fields bind to the keys in their b_2 annotations. A missing key leaves an empty string.
 */
data class GuideItemModel(
    @field:b_2("video_url") var videoUrl: String = "",
    @field:b_2("image_url") var coverUrl: String = "",
    @field:b_2("post_id") var postId: String = "",
)
