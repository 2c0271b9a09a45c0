/*
 * Stores a favourite as its service id plus the save time in epoch milliseconds, which
 * observeFavoriteServiceIds uses for newest-first order. A conflicting row is replaced, so saving
 * again updates the time.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
class FavoriteServiceInsertAdapter internal constructor() : EntityInsertAdapter<FavoriteServiceEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `favorite_services` (`serviceId`,`savedAtEpochMs`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: FavoriteServiceEntity) {
    statement.bindText(1, entity.serviceId)
    statement.bindLong(2, entity.savedAtEpochMs)
  }
}
