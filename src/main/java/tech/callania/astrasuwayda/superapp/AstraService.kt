package tech.callania.astrasuwayda.superapp

enum class AstraService(val key: String) {
    /**
     * Keys must stay unique, since fromKey returns the first matching entry.
     */
    LAUNCHER("launcher"), GO("astrago"), DELIVERY("astradelivery"), MARKETPLACE("astrasuwayda");

    companion object {
        // Unknown keys fall back to the launcher.
        fun fromKey(key: String): AstraService = entries.firstOrNull { it.key == key } ?: LAUNCHER
    }
}
