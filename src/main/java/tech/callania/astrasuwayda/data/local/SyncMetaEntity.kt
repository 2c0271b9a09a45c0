package tech.callania.astrasuwayda.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One metadata value per key in `sync_metadata`, such as the stored dataset version.
 */
@Entity(tableName = "sync_metadata")
data class SyncMetaEntity(
    @PrimaryKey val key: String,
    val value: String
)
