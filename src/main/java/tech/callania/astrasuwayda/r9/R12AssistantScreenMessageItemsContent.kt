package tech.callania.astrasuwayda.r9

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// Conversation list; the lone greeting message is not shown as a bubble.
internal fun LazyListScope.r12AssistantScreenMessageItemsContent(
    items: List<R12ChatMessage>,
    state: R12AssistantState,
    onSubmit: (String) -> Unit,
    onEntity: (MarketplaceEntityDto) -> Unit,
    onOffer: (MarketplaceOfferDto) -> Unit,
    onBrowse: (String) -> Unit
) {
    // Hiding depends on the size of state.messages, not items, so every ASTRA item is skipped
    // while state holds exactly one message.
    items(items) { message ->
        if (!(state.messages.size == 1 && message.role == R12ChatRole.ASTRA)) {
            // This is null until the user has written something, and then the newest bubble gets
            // no query.
            val lastUserText = state.messages.lastOrNull { it.role == R12ChatRole.USER }?.text
            val lastMessage = state.messages.lastOrNull()
            ConversationMessage(
                message,
                onSubmit,
                onEntity,
                onOffer,
                // Only the newest message gets the query it answers.
                if (lastMessage != null && message.id == lastMessage.id) lastUserText else null,
                onBrowse
            )
        }
    }
}
