/*
 * Function object that asks the held MainViewModel to refresh each time it is invoked.
 */
package tech.callania.astrasuwayda.ui

import tech.callania.astrasuwayda.MainViewModel

internal class Refresh(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
