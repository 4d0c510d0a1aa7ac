package pub.chirp.trekghostrider.maps

/** UI-facing snapshot of a map's offline-cache state. */
data class MapCacheState(
    val diskBytes: Long? = null,
    val savedAreas: List<MapBounds> = emptyList(),
    val partialAreas: List<MapBounds> = emptyList(),
    val ready: Boolean = false,
    val downloading: Boolean = false,
    val progress: String = "",
    val deleting: Boolean = false,
    val error: String? = null,
)
