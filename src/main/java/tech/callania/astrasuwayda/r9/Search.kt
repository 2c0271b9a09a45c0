/*
 * Passes the query unchanged to the view model's search and returns its result.
 */
package tech.callania.astrasuwayda.r9

internal fun search(viewModel: R9ViewModel, query: String) = viewModel.search(query)
