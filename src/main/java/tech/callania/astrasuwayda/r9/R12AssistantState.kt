/*
 * Assistant screen state: conversation messages, a loading flag and optional error text.
 */
package tech.callania.astrasuwayda.r9

/**
 * The default holds one ASTRA greeting (id 1), which the message list skips while it stays alone.
 */
data class R12AssistantState(
    val messages: List<R12ChatMessage> = listOf(
        R12ChatMessage(
            id = 1L,
            role = R12ChatRole.ASTRA,
            text = "مرحباً، أنا Astra. صف لي ما تحتاجه بطريقتك، مثل: بدي مطعم للعائلة، أو طبيب أطفال في السويداء. سأعتمد فقط على الجهات والبيانات المنشورة في المنصة."
        )
    ),
    val loading: Boolean = false,
    val error: String? = null
)
