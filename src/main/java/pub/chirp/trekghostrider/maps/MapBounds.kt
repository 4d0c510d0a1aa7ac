/*
 * Holds a rectangle in degrees, where west greater than east marks an antimeridian crossing.
 */
package pub.chirp.trekghostrider.maps

data class MapBounds(val west: Double, val south: Double, val east: Double, val north: Double)
