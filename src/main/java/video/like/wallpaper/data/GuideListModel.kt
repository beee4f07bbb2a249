package video.like.wallpaper.data

import j0.b_2

/**
 * Entries come from the "info" key. When that key is absent, the list defaults to empty.
 */
data class GuideListModel(
    @field:b_2("info") var guideDataList: MutableList<GuideItemModel> = arrayListOf()
) : HttpResult()
