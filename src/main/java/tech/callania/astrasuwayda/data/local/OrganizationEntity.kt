/*
 * Room stores each instance as one row of the organizations table, keyed by its string id; only
 * nameAr and active are also non-null, and every contact and social link column may be empty.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "organizations")
data class OrganizationEntity(
    @PrimaryKey val id: String,
    val nameAr: String,
    val descriptionAr: String?,
    val phonePublic: String?,
    val whatsapp: String?,
    val email: String?,
    val websiteUrl: String?,
    val facebookUrl: String?,
    val instagramUrl: String?,
    val linkedinUrl: String?,
    val tiktokUrl: String?,
    val active: Boolean,
    val updatedAt: String?
)
