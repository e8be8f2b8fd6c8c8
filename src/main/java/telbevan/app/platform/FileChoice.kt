package telbevan.app.platform

/** What a page's file input can be answered with, from its `accept`, `multiple` and `capture`. */
object FileChoice {
    enum class Option { PHOTO, VIDEO, FILES }

    /**
     * The [options] to offer, in order; [direct] is the one to open without asking, when the
     * input leaves only one or asks for the camera and only one camera option fits.
     */
    data class Plan(val options: List<Option>, val multiple: Boolean, val direct: Option?)

    fun plan(accept: List<String>, multiple: Boolean, captureRequested: Boolean, cameraAvailable: Boolean): Plan {
        val types = accept.flatMap { it.split(',') }.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val anything = types.isEmpty() || "*/*" in types
        val images = anything || types.any { it.startsWith("image/") || it in IMAGE_EXTENSIONS }
        val video = anything || types.any { it.startsWith("video/") || it in VIDEO_EXTENSIONS }
        val camera = buildList {
            if (cameraAvailable && images) add(Option.PHOTO)
            if (cameraAvailable && video) add(Option.VIDEO)
        }
        val options = camera + Option.FILES
        val direct = when {
            captureRequested && camera.size == 1 -> camera.single()
            options.size == 1 -> Option.FILES
            else -> null
        }
        return Plan(options, multiple, direct)
    }

    private val IMAGE_EXTENSIONS = setOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".heic")
    private val VIDEO_EXTENSIONS = setOf(".mp4", ".mov", ".webm", ".3gp")
}
