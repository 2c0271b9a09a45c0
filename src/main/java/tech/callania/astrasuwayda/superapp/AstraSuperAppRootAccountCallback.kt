package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState

/**
 * Each call passes target to account with these same three states.
 */
internal fun accountCallback(
    selected: MutableState<String>,
    accountReturn: MutableState<String>,
    accountTab: MutableState<String>,
): (String) -> Unit = { target ->
    account(selected, accountReturn, accountTab, target)
}
