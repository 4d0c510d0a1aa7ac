package pub.chirp.trekghostrider.location

import pub.chirp.trekghostrider.model.TrackPoint

/** Points accepted and rejected while cleaning a coordinate sequence. */
data class SmoothedPoints(val accepted: List<TrackPoint>, val rejected: List<TrackPoint> = emptyList())
