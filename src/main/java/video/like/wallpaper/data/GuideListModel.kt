/*
 * Holds the guide items parsed from the "info" key; the list defaults to empty.
 */
package video.like.wallpaper.data

import com.google.gson.annotations.SerializedName

data class GuideListModel(
    @field:SerializedName("info") var guideDataList: MutableList<GuideItemModel> = arrayListOf()
) : HttpResult()
