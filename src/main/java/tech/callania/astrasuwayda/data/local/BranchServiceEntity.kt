/*
 * Defines the Room row that links one organization branch to one service and holds optional Arabic
 * price text, descriptions and an active flag.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key allows one row per branch and service pair. Deleting the parent branch or
 * service cascades to these rows. The serviceId index covers lookups from the service side,
 * because the key's leading branchId column already covers the branch side.
 */
@Entity(
    tableName = "branch_services",
    primaryKeys = ["branchId", "serviceId"],
    foreignKeys = [
        ForeignKey(
            entity = BranchEntity::class,
            parentColumns = ["id"],
            childColumns = ["branchId"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = ServiceEntity::class,
            parentColumns = ["id"],
            childColumns = ["serviceId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("serviceId")]
)
data class BranchServiceEntity(
    val branchId: String,
    val serviceId: String,
    val priceTextAr: String?,
    val descriptionAr: String?,
    val descriptionEn: String?,
    val active: Boolean,
)
