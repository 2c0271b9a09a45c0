/*
 * Sorts a user's message into one of five kinds and gives fixed Arabic replies for the social
 * kinds. classify runs the text through R14SearchPolicy.normalize and then tests it against fixed
 * phrase sets, and socialReply maps the chosen kind to its reply text.
 */
package tech.callania.astrasuwayda.r9

/** Classifies conversational turns and supplies the matching canned social replies. */
object R14ConversationPolicy {
    enum class Kind { GREETING, THANKS, HELP, OFFERS, DISCOVERY }

    val starterSuggestions: List<String> = listOf(
        "طبيب أطفال",
        "مطعم",
        "صيدلية مناوبة الآن",
        "العروض الجديدة",
    )

    /**
     * The greeting, thanks and help sets must match the whole normalized text, and they are tested
     * before the substring test for offers. The order of the when branches therefore decides ties,
     * and any text that matches nothing falls through to DISCOVERY.
     */
    fun classify(text: String): Kind {
        val normalized = R14SearchPolicy.normalize(text)
        val words = normalized.split(' ').filter { it.isNotBlank() }
        return when {
            // Empty or whitespace-only text has no words, so it is treated as a request for help.
            words.isEmpty() -> Kind.HELP
            normalized in setOf(
                "مرحبا", "مرحبا استرا", "اهلا", "اهلين", "هلا", "هلا والله",
                "السلام عليكم", "صباح الخير", "مساء الخير", "هاي", "hello", "hi", "سلام",
            ) -> Kind.GREETING
            normalized in setOf(
                "شكرا", "شكرا الك", "يسلمو", "مشكور", "thanks", "thank you",
            ) -> Kind.THANKS
            normalized in setOf(
                "مساعده", "ساعدني", "شو بتعمل", "شو فيني اسال", "كيف بستخدمك", "help",
            ) -> Kind.HELP
            "عروض" in normalized || "عرض جديد" in normalized ||
                "خصومات" in normalized || "تخفيضات" in normalized -> Kind.OFFERS
            else -> Kind.DISCOVERY
        }
    }

    fun socialReply(kind: Kind): String = when (kind) {
        Kind.GREETING ->
            "أهلاً وسهلاً! 🌟 أنا Astra، مساعدك لخدمات السويداء. شو بتحتاج اليوم؟ " +
                "فيك تسألني عن طبيب، مطعم، صيدلية مناوبة أو منطقة معيّنة."
        Kind.THANKS ->
            "أهلاً فيك! إذا بدك خدمة تانية أو تحب نضيّق النتائج حسب المنطقة، أنا جاهز."
        Kind.HELP ->
            "خبرني شو الخدمة اللي عم تدور عليها، وإذا بتحب حدّد المنطقة أو الاختصاص. " +
                "بعرضلك الجهات المنشورة في الدليل، من دون تخمين أسماء أو معلومات."
        Kind.OFFERS,
        Kind.DISCOVERY,
        -> ""
    }
}
