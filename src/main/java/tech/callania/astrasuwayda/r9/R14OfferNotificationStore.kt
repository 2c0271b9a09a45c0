package tech.callania.astrasuwayda.r9

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * In-app notices of published offers, kept in SharedPreferences so read marks survive a restart.
 * Every call returns the whole list, in the order the offers were published.
 */
class R14OfferNotificationStore(context: Context) {
    private val prefs = context.getSharedPreferences("astra_r14_offer_notices", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val listType = object : TypeToken<List<R14OfferNotice>>() {}.type

    fun all(): List<R14OfferNotice> =
        runCatching { gson.fromJson<List<R14OfferNotice>>(prefs.getString("notices", null) ?: "[]", listType) }.getOrNull().orEmpty()

    /**
     * Offers not seen before become unread notices; offers no longer published drop out, and the
     * others keep their read mark.
     */
    fun sync(offers: List<MarketplaceOfferDto>): List<R14OfferNotice> {
        val known = all().associateBy { it.id }
        val fresh = offers.filter { it.id != null }.distinctBy { it.id }
        return save(fresh.map { offer -> known[offer.id]?.copy(offer = offer) ?: R14OfferNotice(offer.id!!, offer) })
    }

    fun markRead(id: String): List<R14OfferNotice> = save(all().map { if (it.id == id) it.copy(read = true) else it })

    fun markAllRead(): List<R14OfferNotice> = save(all().map { it.copy(read = true) })

    private fun save(notices: List<R14OfferNotice>): List<R14OfferNotice> {
        prefs.edit { putString("notices", gson.toJson(notices)) }
        return notices
    }
}
