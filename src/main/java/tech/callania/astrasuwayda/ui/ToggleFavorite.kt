/*
 * Function object that forwards its String argument unchanged to toggleFavorite on the held
 * MainViewModel.
 */
package tech.callania.astrasuwayda.ui

import tech.callania.astrasuwayda.MainViewModel

internal class ToggleFavorite(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.toggleFavorite(value)
    }
}
