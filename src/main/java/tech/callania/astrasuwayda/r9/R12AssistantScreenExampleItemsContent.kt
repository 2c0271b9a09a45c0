/*
 * Puts one SuggestionChip per example string into a lazy list, each given the same onSubmit
 * callback.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// Example prompts offered on the start screen.
internal fun LazyListScope.r12AssistantScreenExampleItemsContent(
    items: List<String>,
    onSubmit: (String) -> Unit
) {
    // Items keep list order, and duplicate strings still become separate items.
    items(items) { example ->
        SuggestionChip(example, onSubmit)
    }
}
