/*
 * Binds a ServiceEntity into an INSERT OR REPLACE on services, driven by insertServices in
 * CatalogDao_Impl. These rows are what deleteOrphanFavorites checks favourites against. bind fills
 * indices 1 to 9 in column order.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
class ServiceInsertAdapter internal constructor() : EntityInsertAdapter<ServiceEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `services` (`id`,`categoryId`,`nameAr`,`descriptionAr`,`priceMin`,`priceMax`,`currency`,`active`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ServiceEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.categoryId)
    statement.bindText(3, entity.nameAr)
    val _tmpDescriptionAr: String? = entity.descriptionAr
    if (_tmpDescriptionAr == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpDescriptionAr)
    }
    // priceMin and priceMax are nullable REAL values bound independently, so one bound can be
    // stored without the other.
    val _tmpPriceMin: Double? = entity.priceMin
    if (_tmpPriceMin == null) {
      statement.bindNull(5)
    } else {
      statement.bindDouble(5, _tmpPriceMin)
    }
    val _tmpPriceMax: Double? = entity.priceMax
    if (_tmpPriceMax == null) {
      statement.bindNull(6)
    } else {
      statement.bindDouble(6, _tmpPriceMax)
    }
    val _tmpCurrency: String? = entity.currency
    if (_tmpCurrency == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpCurrency)
    }
    // active is stored as 1 or 0, and only active = 1 rows reach observeServices.
    statement.bindLong(8, if (entity.active) 1L else 0L)
    val _tmpUpdatedAt: String? = entity.updatedAt
    if (_tmpUpdatedAt == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpUpdatedAt)
    }
  }
}
