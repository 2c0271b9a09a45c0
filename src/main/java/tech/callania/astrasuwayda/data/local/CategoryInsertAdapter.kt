/*
 * Binds a CategoryEntity into an INSERT OR REPLACE on service_categories, the table that
 * observeCategories and the two category counts read. insertCategories in CatalogDao_Impl drives
 * it once per list element, and a row with a conflicting key is replaced. Bind indices 1 to 14
 * follow the column list in order.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
class CategoryInsertAdapter internal constructor() : EntityInsertAdapter<CategoryEntity>() {
  /**
   * Re-inserting a category with an existing key replaces the whole row. Any field that is null in
   * the new entity therefore becomes NULL instead of keeping its old value.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `service_categories` (`id`,`parentId`,`rootId`,`depth`,`isRoot`,`slug`,`nameAr`,`iconKey`,`sortOrder`,`childCount`,`serviceCount`,`breadcrumbAr`,`active`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
    statement.bindText(1, entity.id)
    val _tmpParentId: String? = entity.parentId
    if (_tmpParentId == null) {
      statement.bindNull(2)
    } else {
      statement.bindText(2, _tmpParentId)
    }
    val _tmpRootId: String? = entity.rootId
    if (_tmpRootId == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpRootId)
    }
    // The Int fields depth, sortOrder, childCount and serviceCount are widened to Long for
    // bindLong. Reading them back narrows with toInt, so Int values round-trip unchanged.
    statement.bindLong(4, entity.depth.toLong())
    // isRoot and active go in as 1 or 0, and activeRootCategoryCount matches isRoot = 1 AND active
    // = 1.
    statement.bindLong(5, if (entity.isRoot) 1L else 0L)
    statement.bindText(6, entity.slug)
    statement.bindText(7, entity.nameAr)
    val _tmpIconKey: String? = entity.iconKey
    if (_tmpIconKey == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpIconKey)
    }
    statement.bindLong(9, entity.sortOrder.toLong())
    statement.bindLong(10, entity.childCount.toLong())
    statement.bindLong(11, entity.serviceCount.toLong())
    statement.bindText(12, entity.breadcrumbAr)
    statement.bindLong(13, if (entity.active) 1L else 0L)
    val _tmpUpdatedAt: String? = entity.updatedAt
    if (_tmpUpdatedAt == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpUpdatedAt)
    }
  }
}
