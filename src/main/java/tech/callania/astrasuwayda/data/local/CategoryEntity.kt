/*
 * Defines the Room row for one service category in a tree. parentId, rootId, depth and isRoot
 * place it in the hierarchy, and child and service counts plus an Arabic breadcrumb are stored
 * with it.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "service_categories",
    indices = [Index("slug")]
)
data class CategoryEntity(
    @PrimaryKey val id: String,
    val parentId: String?,
    val rootId: String?,
    val depth: Int,
    val isRoot: Boolean,
    val slug: String,
    val nameAr: String,
    val iconKey: String?,
    val sortOrder: Int,
    val childCount: Int,
    val serviceCount: Int,
    val breadcrumbAr: String,
    val active: Boolean,
    val updatedAt: String?,
)
