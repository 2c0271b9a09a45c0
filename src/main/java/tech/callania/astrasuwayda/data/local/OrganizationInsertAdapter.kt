/*
 * Binds an OrganizationEntity into an INSERT OR REPLACE on organizations, called through
 * insertOrganizations in CatalogDao_Impl. The column order in createQuery and bind indices 1 to 13
 * must match. id and nameAr are always bound as text, and the other text fields as text or NULL.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
class OrganizationInsertAdapter internal constructor() : EntityInsertAdapter<OrganizationEntity>() {
  /**
   * Re-inserting an organization with an existing key replaces the whole row. Fields left null in
   * the new entity become NULL instead of keeping their old values.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `organizations` (`id`,`nameAr`,`descriptionAr`,`phonePublic`,`whatsapp`,`email`,`websiteUrl`,`facebookUrl`,`instagramUrl`,`linkedinUrl`,`tiktokUrl`,`active`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OrganizationEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.nameAr)
    // Each nullable field is copied to a local before the null test. A null becomes SQL NULL,
    // which observeOrganizations reads back as null.
    val _tmpDescriptionAr: String? = entity.descriptionAr
    if (_tmpDescriptionAr == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpDescriptionAr)
    }
    val _tmpPhonePublic: String? = entity.phonePublic
    if (_tmpPhonePublic == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpPhonePublic)
    }
    val _tmpWhatsapp: String? = entity.whatsapp
    if (_tmpWhatsapp == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpWhatsapp)
    }
    val _tmpEmail: String? = entity.email
    if (_tmpEmail == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpEmail)
    }
    val _tmpWebsiteUrl: String? = entity.websiteUrl
    if (_tmpWebsiteUrl == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpWebsiteUrl)
    }
    val _tmpFacebookUrl: String? = entity.facebookUrl
    if (_tmpFacebookUrl == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpFacebookUrl)
    }
    val _tmpInstagramUrl: String? = entity.instagramUrl
    if (_tmpInstagramUrl == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpInstagramUrl)
    }
    val _tmpLinkedinUrl: String? = entity.linkedinUrl
    if (_tmpLinkedinUrl == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpLinkedinUrl)
    }
    val _tmpTiktokUrl: String? = entity.tiktokUrl
    if (_tmpTiktokUrl == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpTiktokUrl)
    }
    // active is written as 1 or 0, and observeOrganizations returns only rows where it is 1.
    statement.bindLong(12, if (entity.active) 1L else 0L)
    val _tmpUpdatedAt: String? = entity.updatedAt
    if (_tmpUpdatedAt == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpUpdatedAt)
    }
  }
}
