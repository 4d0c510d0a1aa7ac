/*
 * Returns the disk size of the offline database file in the resources cache path.
 */
package pub.chirp.trekghostrider.maps

import android.content.Context
import java.io.File
import org.maplibre.android.storage.FileSource

fun resourceCacheBytes(context: Context): Long =
    MapCache.diskBytes(File(FileSource.getResourcesCachePath(context), "mbgl-offline.db"))
