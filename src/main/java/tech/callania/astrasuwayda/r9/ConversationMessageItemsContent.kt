/*
 * Adds one SuggestionChip per string to a lazy list, all sharing the same onSubmit callback.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// Suggestion chips shown under an assistant message.
internal fun LazyListScope.conversationMessageItemsContent(
    items: List<String>,
    onSubmit: (String) -> Unit
) {
    // An empty list adds no items.
    items(items) { suggestion ->
        SuggestionChip(suggestion, onSubmit)
    }
}
