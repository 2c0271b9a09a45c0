package tech.callania.astrasuwayda.r9

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the device's map app at the matched point (the entity's own place or its nearest branch),
 * labelled with the entity's name. runCatching keeps a device with no map app from crashing.
 */
internal class ShowOnMapClick(
    private val context: Context,
    private val match: R14NearbyRanking.Match,
    private val entity: MarketplaceEntityDto,
) : () -> Unit {
    override fun invoke() {
        val point = "${match.point.latitude},${match.point.longitude}"
        val uri = Uri.parse("geo:$point?q=$point(${Uri.encode(entity.displayNameAr)})")
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
