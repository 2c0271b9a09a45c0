/*
 * Forwards to the view model's refreshAll and returns whatever that call returns.
 */
package tech.callania.astrasuwayda.r9

internal fun refreshAll(viewModel: R9ViewModel) = viewModel.refreshAll()
