/*
 * Room stores each instance as one row of the providers table, keyed by its string id, with
 * optional location, rating, image and contact columns.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Besides id, only displayNameAr, reviewCount, verified and active are non-null columns.
 */
@Entity(tableName = "providers")
data class ProviderEntity(
    @PrimaryKey val id: String,
    val displayNameAr: String,
    val headlineAr: String?,
    val phonePublic: String?,
    val localityAr: String?,
    val addressAr: String?,
    val latitude: Double?,
    val longitude: Double?,
    val rating: Double?,
    val reviewCount: Int,
    val verified: Boolean,
    val imageUrl: String?,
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
