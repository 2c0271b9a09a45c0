/*
 * Validates a delivery pre-order draft and maps the resulting error codes to Arabic user messages.
 * `validate` runs its checks in a fixed order and returns the first failing code, or null if the
 * draft passes. `message` turns any code into display text and falls back to a generic prompt.
 */
package tech.callania.astrasuwayda.superapp

object AstraDeliveryOrderPolicy {
    const val CONTRACT_VERSION = "ASTRA_DELIVERY_PREORDER_V1"

    fun validate(draft: AstraDeliveryDraft, nowMillis: Long = System.currentTimeMillis()): String? {
        // Location problems are reported before any field checks, and the code from
        // `MobilityBookingPolicy.locations` is returned unchanged.
        MobilityBookingPolicy.locations(draft.pickup, draft.destination)?.let { return it }
        // Sender fields are required only for `PERSONAL_PARCEL`, merchant fields only for
        // `SHOP_PICKUP`, and recipient fields for every kind; all lengths are measured after
        // trimming.
        if (draft.kind == DeliveryOrderKind.PERSONAL_PARCEL && draft.senderName.trim().length !in 2..100) return "SENDER_NAME_REQUIRED"
        if (draft.kind == DeliveryOrderKind.PERSONAL_PARCEL && !MobilityBookingPolicy.validPhone(draft.senderPhone.trim())) return "SENDER_PHONE_REQUIRED"
        if (draft.recipientName.trim().length !in 2..100) return "RECIPIENT_NAME_REQUIRED"
        if (!MobilityBookingPolicy.validPhone(draft.recipientPhone.trim())) return "RECIPIENT_PHONE_REQUIRED"
        if (draft.kind == DeliveryOrderKind.SHOP_PICKUP && draft.merchantName.trim().length !in 2..120) return "MERCHANT_NAME_REQUIRED"
        if (draft.kind == DeliveryOrderKind.SHOP_PICKUP && !MobilityBookingPolicy.validPhone(draft.merchantPhone.trim())) return "MERCHANT_PHONE_REQUIRED"
        if (draft.orderDescription.trim().length !in 3..500) return "ORDER_DESCRIPTION_REQUIRED"
        if (draft.orderReference.trim().length > 80) return "ORDER_REFERENCE_TOO_LONG"
        if (draft.instructions.trim().length > 500) return "NOTES_TOO_LONG"
        // A null ready time skips the window check. Otherwise the time must fall between five
        // minutes before now and seven days after it. For example, with nowMillis 1_000_000_000
        // the lower bound is 999_700_000.
        draft.pickupReadyAtEpochMillis?.let { ready ->
            if (ready < nowMillis - 5 * 60_000L) return "READY_TIME_IN_PAST"
            if (ready > nowMillis + 7 * 86_400_000L) return "READY_TIME_TOO_FAR"
        }
        return null
    }

    /**
     * Unrecognised codes, including any new code from `validate` without an entry here, fall
     * through to the generic message.
     */
    fun message(code: String): String = when (code) {
        "SELECT_BOTH_LOCATIONS" -> "حدّد مكان استلام الطلب ومكان تسليمه."
        "PICKUP_EQUALS_DESTINATION" -> "يجب اختلاف مكان الاستلام والتسليم."
        "SENDER_NAME_REQUIRED" -> "أدخل اسم الشخص الذي يسلّم الطلب للمندوب."
        "SENDER_PHONE_REQUIRED" -> "أدخل رقم هاتف صحيح للتواصل عند الاستلام."
        "RECIPIENT_NAME_REQUIRED" -> "أدخل اسم الشخص الذي سيتسلم الطلب."
        "RECIPIENT_PHONE_REQUIRED" -> "أدخل رقم هاتف صحيح للمستلم."
        "MERCHANT_NAME_REQUIRED" -> "أدخل اسم المطعم أو المتجر."
        "MERCHANT_PHONE_REQUIRED" -> "أدخل رقم هاتف صحيح للمطعم أو المتجر."
        "ORDER_DESCRIPTION_REQUIRED" -> "اكتب تفاصيل الطلب ليسهل على المندوب استلامه."
        "ORDER_REFERENCE_TOO_LONG" -> "رقم الطلب طويل جداً."
        "NOTES_TOO_LONG" -> "اختصر الملاحظات إلى 500 حرف."
        "READY_TIME_IN_PAST" -> "موعد تجهيز الطلب انتهى. حدده من جديد."
        "READY_TIME_TOO_FAR" -> "موعد التجهيز يتجاوز سبعة أيام."
        else -> "تحقق من تفاصيل ومواقع الطلب."
    }
}
