/*
 * Binds a ProviderEntity into an INSERT OR REPLACE on providers, driven by insertProviders in
 * CatalogDao_Impl for each list element. bind walks indices 1 to 21 in createQuery's column order.
 * Required fields are bound directly, nullable ones as their value or NULL, and the two flags as 1
 * or 0. A row whose key conflicts is replaced in full, so fields left null in the new entity
 * overwrite stored values with NULL.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
class ProviderInsertAdapter internal constructor() : EntityInsertAdapter<ProviderEntity>() {
  /**
   * Has twenty-one columns and placeholders. Bind index n must match the nth column name, since
   * nothing here checks the pairing at run time.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `providers` (`id`,`displayNameAr`,`headlineAr`,`phonePublic`,`localityAr`,`addressAr`,`latitude`,`longitude`,`rating`,`reviewCount`,`verified`,`imageUrl`,`whatsapp`,`email`,`websiteUrl`,`facebookUrl`,`instagramUrl`,`linkedinUrl`,`tiktokUrl`,`active`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ProviderEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.displayNameAr)
    // Each nullable value is read once into a local, then bound either as its value or as NULL.
    val _tmpHeadlineAr: String? = entity.headlineAr
    if (_tmpHeadlineAr == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpHeadlineAr)
    }
    val _tmpPhonePublic: String? = entity.phonePublic
    if (_tmpPhonePublic == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpPhonePublic)
    }
    val _tmpLocalityAr: String? = entity.localityAr
    if (_tmpLocalityAr == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpLocalityAr)
    }
    val _tmpAddressAr: String? = entity.addressAr
    if (_tmpAddressAr == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpAddressAr)
    }
    // latitude, longitude and rating are nullable REAL values. A null rating is kept as NULL,
    // which observeProviders sorts after every rated provider.
    val _tmpLatitude: Double? = entity.latitude
    if (_tmpLatitude == null) {
      statement.bindNull(7)
    } else {
      statement.bindDouble(7, _tmpLatitude)
    }
    val _tmpLongitude: Double? = entity.longitude
    if (_tmpLongitude == null) {
      statement.bindNull(8)
    } else {
      statement.bindDouble(8, _tmpLongitude)
    }
    val _tmpRating: Double? = entity.rating
    if (_tmpRating == null) {
      statement.bindNull(9)
    } else {
      statement.bindDouble(9, _tmpRating)
    }
    // reviewCount is a non-null Int, widened to Long for binding.
    statement.bindLong(10, entity.reviewCount.toLong())
    // verified is stored as 1 or 0 and is the first sort key in observeProviders, with verified
    // providers first.
    statement.bindLong(11, if (entity.verified) 1L else 0L)
    val _tmpImageUrl: String? = entity.imageUrl
    if (_tmpImageUrl == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpImageUrl)
    }
    val _tmpWhatsapp: String? = entity.whatsapp
    if (_tmpWhatsapp == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpWhatsapp)
    }
    val _tmpEmail: String? = entity.email
    if (_tmpEmail == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpEmail)
    }
    val _tmpWebsiteUrl: String? = entity.websiteUrl
    if (_tmpWebsiteUrl == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpWebsiteUrl)
    }
    val _tmpFacebookUrl: String? = entity.facebookUrl
    if (_tmpFacebookUrl == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpFacebookUrl)
    }
    val _tmpInstagramUrl: String? = entity.instagramUrl
    if (_tmpInstagramUrl == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpInstagramUrl)
    }
    val _tmpLinkedinUrl: String? = entity.linkedinUrl
    if (_tmpLinkedinUrl == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpLinkedinUrl)
    }
    val _tmpTiktokUrl: String? = entity.tiktokUrl
    if (_tmpTiktokUrl == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpTiktokUrl)
    }
    // active is stored as 1 or 0, and observeProviders emits only rows with active = 1.
    statement.bindLong(20, if (entity.active) 1L else 0L)
    val _tmpUpdatedAt: String? = entity.updatedAt
    if (_tmpUpdatedAt == null) {
      statement.bindNull(21)
    } else {
      statement.bindText(21, _tmpUpdatedAt)
    }
  }
}
