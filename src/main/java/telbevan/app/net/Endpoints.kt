package telbevan.app.net

/** URLs under one base: the base's trailing slash and the path's leading slash meet once. */
class Endpoints(private val base: String) {
    fun url(path: String): String = base.trimEnd('/') + "/" + path.trimStart('/')
}
