/*
 * Upserts one key/value pair into sync_metadata for putMeta, binding both as text. A row
 * conflicting on a key is replaced.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
class SyncMetaInsertAdapter internal constructor() : EntityInsertAdapter<SyncMetaEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sync_metadata` (`key`,`value`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncMetaEntity) {
    statement.bindText(1, entity.key)
    // value is always bound as text here, never as NULL.
    statement.bindText(2, entity.value)
  }
}
