package pub.chirp.trekghostrider.maps

/**
 * Says how much of a view the saved areas cover.
 */
internal enum class CacheCoverage {
    NONE,
    PARTIAL,
    FULL,
}
