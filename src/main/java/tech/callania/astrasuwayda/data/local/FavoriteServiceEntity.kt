/*
 * Defines the Room row marking one service as a favorite, keyed by serviceId, with its save time
 * in epoch milliseconds.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorite_services")
data class FavoriteServiceEntity(
    @PrimaryKey val serviceId: String,
    val savedAtEpochMs: Long,
)
