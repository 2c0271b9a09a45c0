package tech.callania.astrasuwayda.r9

/**
 * Arabic strings shown to the user when email sign-up and verification fail.
 */
internal object R9Messages {
    const val EMAIL_TAKEN_AR =
        "هذا البريد الإلكتروني مسجّل مسبقاً. سجّل الدخول أو أكمل التحقق من الحساب."

    const val OTP_INVALID_AR =
        "رمز التحقق غير صحيح أو انتهت صلاحيته. اطلب رمزاً جديداً عند الحاجة."

    const val SERVICE_NOT_ADMITTED_AR =
        "الخدمة لم تقبل الطلب بصيغته الحالية. تم تسجيل المشكلة وسيستخدم التطبيق المسار البديل عند توفره."

    const val EMAIL_PROVIDER_UNAVAILABLE_AR =
        "إرسال البريد الإلكتروني غير متاح من الخادم حالياً. لم يكتمل التسجيل."

    const val OTP_ATTEMPTS_EXCEEDED_AR =
        "طلبات التحقق كثيرة. انتظر قليلاً قبل المحاولة مجدداً."

    const val EMAIL_FORMAT_AR =
        "تحقق من صيغة البريد الإلكتروني والاسم وكلمة المرور ثم أعد المحاولة."
}

/** Maps a failure to an Arabic message for the user, based on its type and HTTP status. */
internal fun Throwable.arabic(): String = when (this) {
    is R9ProtocolException -> message ?: "صيغة نتائج الخادم غير متوافقة مع التطبيق."
    is R9HttpException -> when (status) {
        401 -> "بيانات الدخول غير صحيحة أو انتهت الجلسة."
        403 -> "الحساب لا يملك صلاحية تنفيذ هذا الإجراء."
        404 -> "الخدمة المطلوبة غير منشورة حالياً."
        400, 422 -> R9Messages.SERVICE_NOT_ADMITTED_AR
        // 504 must stay above the 500..599 range because `when` takes the first matching branch.
        504 -> "انتهت مهلة الاتصال بدليل الخدمات. تحقق من الاتصال وأعد المحاولة."
        in 500..599 -> "خدمة المنصة غير متاحة مؤقتاً. حاول بعد قليل."
        else -> message ?: "تعذر إكمال الطلب."
    }
    else -> "تعذر الوصول إلى الخدمة الآن. تحقق من الاتصال وحاول مجدداً."
}

/**
 * Maps a failure from the email sign-up endpoints into an Arabic message.
 * Statuses without a specific message fall back to [arabic].
 */
internal fun Throwable.r90jEmailArabic(): String = when (((this as? R9HttpException)?.status)) {
    // The subject is null for any failure that is not an R9HttpException, so those failures skip
    // every status branch.
    409 -> R9Messages.EMAIL_TAKEN_AR
    // 400 and 422 are matched here first, so SERVICE_NOT_ADMITTED_AR from arabic() never shows for
    // these endpoints.
    400 -> R9Messages.OTP_INVALID_AR
    422 -> R9Messages.EMAIL_FORMAT_AR
    429 -> R9Messages.OTP_ATTEMPTS_EXCEEDED_AR
    503 -> R9Messages.EMAIL_PROVIDER_UNAVAILABLE_AR
    else -> {
        val status = (this as? R9HttpException)?.status
        // 5xx statuses other than 503 get the accounts message. Anything else, including non-HTTP
        // failures, falls back to arabic().
        if (status != null && status in 500..599) {
            "خدمة الحسابات غير متاحة مؤقتاً. حاول لاحقاً."
        } else {
            this.arabic()
        }
    }
}
