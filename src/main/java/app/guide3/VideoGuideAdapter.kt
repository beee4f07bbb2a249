/*
 * Drives an endless ViewPager2 of video guide cards. Every adapter position is reduced modulo the
 * list size to a list index. The bindings and players arrays are indexed by that list index and
 * shared by all methods. Attaching a holder creates a MediaPlayer for its slot, and detaching
 * releases it and clears the slot. Binding sizes the card and cover, hooks the texture listener
 * and loads the cover image off the main thread. playVideo then prepares one slot's player and
 * stops every other slot. A slot with no attached player is skipped by the null-safe calls.
 */
package app.guide3

import android.animation.ObjectAnimator
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.imageloader.ImageLoadTask
import app.imageloader.ImageParams
import app.imageloader.SimpleImageLoader
import app.log.LogFacade
import app.module.AppContext
import databinding.VideoGuideItemBinding
import java.io.File
import kotlin.jvm.internal.Ref
import sg.bigo.core.task.AppExecutors
import video.like.wallpaper.data.GuideItemModel
import video.like.wallpaper.guide.R

class VideoGuideAdapter(
    @JvmField val pager: ViewPager2,
    guideList: ArrayList<GuideItemModel>
) : RecyclerView.Adapter<VideoGuideAdapter.GuideViewHolder>() {

    @JvmField val guideList: List<GuideItemModel> = guideList
    /**
     * One slot per list item. A slot is filled on attach and set back to null on detach.
     */
    @JvmField val players = arrayOfNulls<MediaPlayer>(guideList.size)
    /**
     * Holds the most recently bound binding for each list index, so showCover and showCoverFade
     * can reach the views.
     */
    @JvmField val bindings = arrayOfNulls<VideoGuideItemBinding>(guideList.size)
    @JvmField var currentPath: String? = ""
    @JvmField var autoPlay = true

    inner class GuideViewHolder(@JvmField val binding: VideoGuideItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Animates the slot's img alpha from 1 to 0 over 1000 ms. showCover sets it back to 1.
     */
    fun showCoverFade(position: Int) {
        val imageView = this.bindings[position]?.img
        ObjectAnimator.ofFloat(imageView, "alpha", 1.0f, 0.0f).apply {
            duration = 1000L
            start()
        }
    }

    companion object Companion {
        @JvmStatic
        fun getCacheFilePath(fileName: String): String = AppContext.getApplication().filesDir.absolutePath
            .plus(File.separator).plus(fileName)

        @JvmStatic
        fun getVideoFileName(item: GuideItemModel?): String {
            if (item == null) return ""
            val split = item.videoUrl.split("/")
            return if (split.size >= 2)
                run {
                    val lastValue = split[split.size - 1]
                    // Drop any query part from the last path segment
                    val loc = lastValue.indexOf('?')
                    // The check is loc > 0, so a segment that starts with '?' is returned
                    // unchanged.
                    if (loc > 0) lastValue.substring(0, loc) else lastValue
                }
            else item.videoUrl
        }
    }

    fun showCover(position: Int) {
        val view = this.bindings[position]?.img
        view?.alpha = 1.0f
    }

    /**
     * position is the list index and adapterPosition is the raw pager position. Both are passed to
     * the completion listener along with the pager.
     */
    fun playVideo(position: Int, pager: ViewPager2, adapterPosition: Int, videoPath: String) {
        var index = 0
        LogFacade.info(
            "VideoGuideAdapter",
            "pos:$position play(),mediaPlayer:${this.players[position]}"
        )
        for (player in this.players) {
            val message = StringBuilder()
            if (index == position) {
                // The listeners are attached before prepareAsync, so the prepared callback cannot
                // fire before it is registered.
                player?.setOnPreparedListener(VideoPreparedListener(this, position))
                player?.setOnCompletionListener(
                    LoopCompletionListener(
                        adapterPosition,
                        pager,
                        this,
                        position
                    )
                )
                try {
                    // MediaPlayer accepts setDataSource only in the idle state, so the player is
                    // reset first, even when it is being reused.
                    player?.reset()
                    player?.setDataSource(videoPath)
                    player?.prepareAsync()
                    message.append("pos:$position path=$videoPath")
                    message.append(",prepareAsync")
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    message.append("" + exception)
                }
            } else {
                // Every other slot gets its cover back at full opacity and its player stopped.
                showCover(index)
                player?.stop()
                message.append("index:$index showPreviewPic,$player stop()")
            }
            LogFacade.info("VideoGuideAdapter", message.toString())
            index++
        }
    }

    override fun onBindViewHolder(guideViewHolder: GuideViewHolder, adapterPosition: Int) {
        // For a list of 4, adapter position 10 maps to index 2.
        val position = adapterPosition % this.guideList.size
        val binding = guideViewHolder.binding
        // A later bind to the same index replaces the stored binding.
        this.bindings[position] = binding
        // The card takes 82% of the screen width; the cover keeps a 2.5:1 ratio at that width
        val cardParams = binding.card.layoutParams as FrameLayout.LayoutParams
        val cardContext = AppContext.currentActivity()
        // This falls back to the application's resources when there is no current activity.
        val cardScreenWidth = (cardContext ?: AppContext.getApplication()).resources.displayMetrics.widthPixels.toDouble()
        // For a 1080 px wide screen, 1080 × 0.82 = 885.6, which becomes 885 px.
        cardParams.width = (cardScreenWidth * 0.82).toInt()
        binding.card.layoutParams = cardParams
        val layoutParams = binding.imgCover.layoutParams as FrameLayout.LayoutParams
        val coverContext = AppContext.currentActivity()
        val coverScreenWidth = (coverContext ?: AppContext.getApplication()).resources.displayMetrics.widthPixels.toDouble()
        layoutParams.width = (coverScreenWidth * 0.82).toInt()
        // Continuing the 1080 px example, 885 / 2.5 = 354 px tall.
        layoutParams.height = (layoutParams.width.toDouble() / 2.5).toInt()
        binding.imgCover.layoutParams = layoutParams
        val textureView = binding.textureView
        // The listener receives both the list index and the raw adapter position.
        textureView.surfaceTextureListener = SurfaceReadyListener(position, this, adapterPosition)
        if (this.guideList.isNotEmpty()) {
            // A recycled view may still hold a faded cover, so its alpha is reset to 1 before it
            // is shown again.
            showCover(position)
            binding.imgCover.visibility = View.GONE
            binding.imgPause.visibility = View.VISIBLE
            val params = ImageParams(0)
            params.callback = LoadStateBinder(guideViewHolder)
            params.imageURL = this.guideList[position].coverUrl
            val imageView = binding.img
            val loadTask = SimpleImageLoader(params)
            // Shared with the background load task
            val resultHolder = Ref.ObjectRef<Any?>()
            val taskParams = loadTask.params
            // The callback's onStart runs on the calling thread before any image work begins.
            taskParams.callback?.onStart()
            val defaultRes = taskParams.emptyPlaceHolderId
            val placeholderRes = taskParams.placeHolder
            // A rounded placeholder is decoded and shown only when placeHolder differs from
            // emptyPlaceHolderId. Otherwise the image is cleared to null until the load finishes.
            imageView.setImageBitmap(
                if (placeholderRes != defaultRes) loadTask.roundBitmap(
                    BitmapFactory.decodeResource(AppContext.getApplication().resources, placeholderRes)
                ) else null
            )
            // The actual load runs on the executor, with resultHolder passed along for the task to
            // share.
            AppExecutors.get().execute(2, ImageLoadTask(resultHolder, loadTask, imageView, 0))
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GuideViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.video_guide_item_layout,
            viewGroup,
            false
        )
        // id always holds the view currently being looked up. When the chain stops, it therefore
        // names the first missing view. For example, a missing img_cover leaves id at
        // R.id.img_cover.
        var id = R.id.card
        val card = view.findViewById<CardView>(R.id.card)
        if (card != null) {
            id = R.id.img
            val img = view.findViewById<ImageView>(R.id.img)
            if (img != null) {
                id = R.id.img_cover
                val imgCover = view.findViewById<ImageView>(R.id.img_cover)
                if (imgCover != null) {
                    id = R.id.img_pause
                    val imgPause = view.findViewById<ImageView>(R.id.img_pause)
                    if (imgPause != null) {
                        id = R.id.texture_view
                        val textureView = view.findViewById<TextureView>(R.id.texture_view)
                        if (textureView != null) {
                            val binding = VideoGuideItemBinding(
                                view as FrameLayout,
                                card,
                                img,
                                imgCover,
                                imgPause,
                                textureView
                            )
                            return GuideViewHolder(binding)
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onViewAttachedToWindow(guideViewHolder: GuideViewHolder) {
        try {
            if (this.guideList.isNotEmpty()) {
                // Each attach creates a fresh player, stored at the holder's list index.
                val mediaPlayer = MediaPlayer()
                val index = guideViewHolder.bindingAdapterPosition % this.guideList.size
                LogFacade.info(
                    "VideoGuideAdapter",
                    "onViewAttachedToWindow,realPos = " + guideViewHolder.bindingAdapterPosition + ", position = " + index
                )
                this.players[index] = mediaPlayer
            }
        } catch (e: Exception) {
            LogFacade.info("VideoGuideAdapter", "onViewAttachedToWindow() Exception $e")
        }
    }

    override fun onViewDetachedFromWindow(guideViewHolder: GuideViewHolder) {
        try {
            if (this.guideList.isNotEmpty()) {
                val index = guideViewHolder.bindingAdapterPosition % this.guideList.size
                LogFacade.info(
                    "VideoGuideAdapter",
                    "onViewDetachedFromWindow,realPos = " + guideViewHolder.bindingAdapterPosition + ", position = " + index
                )
                val mediaPlayer = this.players[index]
                if (mediaPlayer != null) {
                    // release frees the native player. Nulling the slot then makes later playVideo
                    // calls skip it.
                    mediaPlayer.release()
                    this.players[index] = null
                }
            }
        } catch (e: Exception) {
            LogFacade.info("VideoGuideAdapter", "onViewDetachedFromWindow() Exception $e")
        }
    }

    // Endless pager: every position maps onto the list by modulo.
    override fun getItemCount(): Int = Int.MAX_VALUE
}
