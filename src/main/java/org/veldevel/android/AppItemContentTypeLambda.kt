package org.veldevel.android

// Maps a list index to the content type of the app at that position.
class AppItemContentTypeLambda(
    private val contentType: (InstalledApp) -> Any?,
    private val items: List<InstalledApp>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, so counts must match.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
