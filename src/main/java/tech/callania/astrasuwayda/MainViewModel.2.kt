package tech.callania.astrasuwayda

import java.io.IOException
import retrofit2.HttpException

/**
 * Only this mapping singles out IllegalArgumentException; any other unmatched throwable gets the
 * generic text.
 */
private fun Throwable.toArabicMessage(): String = when (this) {
    is IOException -> "تعذر الاتصال بالخادم. تحقق من الإنترنت ثم حاول مجدداً."
    is HttpException -> when (code()) {
        404 -> "واجهة تطبيق الهاتف غير متاحة حالياً."
        in 500..599 -> "الخادم غير متاح مؤقتاً. حاول مجدداً بعد قليل."
        else -> "تعذر تحديث البيانات (رمز ${code()})."
    }
    is IllegalArgumentException -> "تم رفض بيانات الدليل لأنها غير مكتملة أو غير متناسقة."
    else -> "حدث خطأ غير متوقع أثناء تحميل البيانات."
}

private fun Throwable.toAssistantArabicMessage(): String = when (this) {
    is IOException -> "تعذر الوصول إلى المساعد الآن. تحقق من الإنترنت وحاول مجدداً."
    is HttpException -> when (code()) {
        404 -> "خدمة البحث الذكي غير مفعلة على الخادم."
        // This must come before the 500..599 branch, which also covers 504; otherwise timeouts
        // would lose the shorter-query hint.
        408, 504 -> "استغرق البحث وقتاً أطول من المتوقع. حاول بصياغة أقصر."
        in 500..599 -> "المساعد غير متاح مؤقتاً. حاول بعد قليل."
        else -> "تعذر تنفيذ البحث الذكي (رمز ${code()})."
    }
    else -> "تعذر تنفيذ البحث الذكي الآن."
}
