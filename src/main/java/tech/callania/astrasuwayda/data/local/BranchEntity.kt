/*
 * Defines the Room table "branches", where each row is keyed by its string id and carries an
 * organizationId.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on organizationId lets queries that select branches by organization avoid a full table
 * scan. Only id, organizationId, nameAr and active are non-null, so other columns may be missing.
 */
@Entity(tableName = "branches", indices = [Index("organizationId")])
data class BranchEntity(
    @PrimaryKey val id: String,
    val organizationId: String,
    val nameAr: String,
    val localityAr: String?,
    val addressAr: String?,
    val latitude: Double?,
    val longitude: Double?,
    val phonePublic: String?,
    val whatsapp: String?,
    val email: String?,
    val websiteUrl: String?,
    val facebookUrl: String?,
    val instagramUrl: String?,
    val linkedinUrl: String?,
    val tiktokUrl: String?,
    val active: Boolean,
    val updatedAt: String?,
)
