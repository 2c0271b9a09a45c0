/*
 * Writes BranchEntity rows into the organization_branches table. createQuery supplies one INSERT
 * OR REPLACE statement with 17 placeholders, and bind fills them from a single entity in the same
 * column order. CatalogDao_Impl keeps one instance and reaches it through insertBranches, where
 * each list element is bound and stepped in turn. A row whose key conflicts with an existing row
 * is replaced rather than rejected.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
class BranchInsertAdapter internal constructor() : EntityInsertAdapter<BranchEntity>() {
  /**
   * The column list and the placeholder count must stay in step with bind. Placeholder n takes the
   * value bound at index n, so adding a column means adding a ? and a bind call with the next
   * index.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `organization_branches` (`id`,`organizationId`,`nameAr`,`localityAr`,`addressAr`,`latitude`,`longitude`,`phonePublic`,`whatsapp`,`email`,`websiteUrl`,`facebookUrl`,`instagramUrl`,`linkedinUrl`,`tiktokUrl`,`active`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: BranchEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationId)
    statement.bindText(3, entity.nameAr)
    // Each nullable property is read once into a local and bound as SQL NULL when absent.
    // observeBranches then reads it back as Kotlin null, not as text.
    val _tmpLocalityAr: String? = entity.localityAr
    if (_tmpLocalityAr == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpLocalityAr)
    }
    val _tmpAddressAr: String? = entity.addressAr
    if (_tmpAddressAr == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpAddressAr)
    }
    // Coordinates are stored as REAL values. Latitude and longitude are bound independently, so
    // one can be stored without the other.
    val _tmpLatitude: Double? = entity.latitude
    if (_tmpLatitude == null) {
      statement.bindNull(6)
    } else {
      statement.bindDouble(6, _tmpLatitude)
    }
    val _tmpLongitude: Double? = entity.longitude
    if (_tmpLongitude == null) {
      statement.bindNull(7)
    } else {
      statement.bindDouble(7, _tmpLongitude)
    }
    val _tmpPhonePublic: String? = entity.phonePublic
    if (_tmpPhonePublic == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpPhonePublic)
    }
    val _tmpWhatsapp: String? = entity.whatsapp
    if (_tmpWhatsapp == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpWhatsapp)
    }
    val _tmpEmail: String? = entity.email
    if (_tmpEmail == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpEmail)
    }
    val _tmpWebsiteUrl: String? = entity.websiteUrl
    if (_tmpWebsiteUrl == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpWebsiteUrl)
    }
    val _tmpFacebookUrl: String? = entity.facebookUrl
    if (_tmpFacebookUrl == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpFacebookUrl)
    }
    val _tmpInstagramUrl: String? = entity.instagramUrl
    if (_tmpInstagramUrl == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpInstagramUrl)
    }
    val _tmpLinkedinUrl: String? = entity.linkedinUrl
    if (_tmpLinkedinUrl == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpLinkedinUrl)
    }
    val _tmpTiktokUrl: String? = entity.tiktokUrl
    if (_tmpTiktokUrl == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpTiktokUrl)
    }
    // Stored as 1 or 0. observeBranches keeps only rows with active = 1, so an inactive branch is
    // saved but never emitted.
    statement.bindLong(16, if (entity.active) 1L else 0L)
    val _tmpUpdatedAt: String? = entity.updatedAt
    if (_tmpUpdatedAt == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpUpdatedAt)
    }
  }
}
