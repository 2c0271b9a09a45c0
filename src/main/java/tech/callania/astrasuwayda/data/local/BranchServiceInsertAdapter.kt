/*
 * Binds a BranchServiceEntity into an INSERT OR REPLACE on branch_services. Each row links a
 * branch id to a service id and carries optional price and description texts. insertBranchServices
 * in CatalogDao_Impl drives it once per list element.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
class BranchServiceInsertAdapter internal constructor() : EntityInsertAdapter<BranchServiceEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `branch_services` (`branchId`,`serviceId`,`priceTextAr`,`descriptionAr`,`descriptionEn`,`active`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: BranchServiceEntity) {
    statement.bindText(1, entity.branchId)
    statement.bindText(2, entity.serviceId)
    val _tmpPriceTextAr: String? = entity.priceTextAr
    if (_tmpPriceTextAr == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpPriceTextAr)
    }
    val _tmpDescriptionAr: String? = entity.descriptionAr
    if (_tmpDescriptionAr == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpDescriptionAr)
    }
    val _tmpDescriptionEn: String? = entity.descriptionEn
    if (_tmpDescriptionEn == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpDescriptionEn)
    }
    // Stored as 1 or 0, and observeBranchServices filters on active = 1.
    statement.bindLong(6, if (entity.active) 1L else 0L)
  }
}
