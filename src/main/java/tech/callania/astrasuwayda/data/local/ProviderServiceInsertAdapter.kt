/*
 * Binds a ProviderServiceEntity into an INSERT OR REPLACE on provider_services, linking a provider
 * id to a service id with optional texts. insertProviderServices in CatalogDao_Impl drives it once
 * per list element, and bind fills indices 1 to 7 in column order.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
class ProviderServiceInsertAdapter internal constructor() : EntityInsertAdapter<ProviderServiceEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `provider_services` (`providerId`,`serviceId`,`priceTextAr`,`availabilityTextAr`,`descriptionAr`,`descriptionEn`,`active`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ProviderServiceEntity) {
    statement.bindText(1, entity.providerId)
    statement.bindText(2, entity.serviceId)
    val _tmpPriceTextAr: String? = entity.priceTextAr
    if (_tmpPriceTextAr == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpPriceTextAr)
    }
    // availabilityTextAr exists here but not in branch_services. Like the other optional texts, it
    // is bound as NULL when absent.
    val _tmpAvailabilityTextAr: String? = entity.availabilityTextAr
    if (_tmpAvailabilityTextAr == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpAvailabilityTextAr)
    }
    val _tmpDescriptionAr: String? = entity.descriptionAr
    if (_tmpDescriptionAr == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpDescriptionAr)
    }
    val _tmpDescriptionEn: String? = entity.descriptionEn
    if (_tmpDescriptionEn == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpDescriptionEn)
    }
    // Stored as 1 or 0, and observeProviderServices keeps only active = 1 rows.
    statement.bindLong(7, if (entity.active) 1L else 0L)
  }
}
