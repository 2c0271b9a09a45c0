/*
 * Adapts openCategory into a function object over CategoryEntity, holding the selected service and
 * selected category state holders passed at construction.
 */
package tech.callania.astrasuwayda.ui

import androidx.compose.runtime.MutableState
import tech.callania.astrasuwayda.data.local.CategoryEntity

internal class OpenCategoryFromCategories(
    private val selectedServiceId: MutableState<String?>,
    private val selectedCategoryId: MutableState<String?>
) : (CategoryEntity) -> Unit {
    /**
     * Passes the holders and the received category through unchanged, in the same order each time.
     */
    override fun invoke(category: CategoryEntity) {
        openCategory(
            selectedServiceId,
            selectedCategoryId,
            category
        )
    }
}
