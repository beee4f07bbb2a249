package video.like.wallpaper.data

/**
 * Base of the server answers parsed with Gson; the guide list adds its fields.
 */
open class HttpResult
