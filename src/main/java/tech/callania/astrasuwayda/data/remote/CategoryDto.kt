/*
 * Carries one category record of a tree linked by parentId and rootId, with an Arabic name,
 * ordering and counts; several fields have default values.
 */
package tech.callania.astrasuwayda.data.remote

data class CategoryDto(
    val id: String,
    val parentId: String?,
    val rootId: String?,
    val depth: Int = 0,
    val isRoot: Boolean = false,
    val slug: String,
    val nameAr: String,
    val iconKey: String?,
    val sortOrder: Int = 0,
    val childCount: Int = 0,
    val serviceCount: Int = 0,
    val breadcrumbAr: String = "",
    val active: Boolean = true,
    val updatedAt: String?
)
