package tech.callania.astrasuwayda.r9

import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull

class R9Repository(private val api: R9Api) {
    @Volatile
    private var homeCache: MarketplaceHomeDto? = null

    /**
     * Answers one assistant query: social replies, published offers, pharmacy duty,
     * or a server-side search whose results are validated and merged into entities.
     */
    suspend fun assistantTurn(query: String, previousQuery: String?, previousResults: List<MarketplaceEntityDto>, context: R72AssistantContext): R12AssistantTurn {
        val cleanQuery = query.trim()
        val normalizedQuery = normalizeArabic(cleanQuery)
        val intent = R14ConversationPolicy.classify(cleanQuery)
        if (intent == R14ConversationPolicy.Kind.GREETING || intent == R14ConversationPolicy.Kind.THANKS || intent == R14ConversationPolicy.Kind.HELP) return R12AssistantTurn(question = previousQuery ?: cleanQuery, answer = R14ConversationPolicy.socialReply(intent), results = emptyList(), followupSuggestions = R14ConversationPolicy.starterSuggestions)
        if (intent == R14ConversationPolicy.Kind.OFFERS) {
            // Cached home offers are used without a request. Otherwise the fetch gets 2.5 s, and a
            // timeout surfaces as a 504.
            val offers = homeCache?.offers ?: withTimeoutOrNull(2_500L) { requireBody(api.marketplaceHome(), "تعذر تحميل العروض").offers } ?: throw R9HttpException(504, "انتهت مهلة تحميل العروض المنشورة")
            return R12AssistantTurn(question = previousQuery ?: cleanQuery, answer = if (offers.isEmpty()) "ما ظهر عندي عروض منشورة حالياً. فيك تتفقد قسم العروض لاحقاً." else "هاي ${offers.size} من العروض المنشورة حالياً على المنصة. اضغط على العرض لتشوف التفاصيل.", results = emptyList(), offers = offers.take(10), followupSuggestions = listOf("مطعم", "صيدلية مناوبة الآن"))
        }
        // This matches on the normalized text, so spelling variants of the pharmacy word still
        // route here. It runs before the nearest and search paths.
        if (normalizedQuery.contains("صيدليه") && (normalizedQuery.contains("مناوب") || normalizedQuery.contains("مفتوح") || normalizedQuery.contains("هلق") || normalizedQuery.contains("الان"))) {
            val rows = pharmacyDuty()
            val currentlyOnDuty = rows.filter { it.isOnDutyNow }
            val answer = when {
                currentlyOnDuty.isNotEmpty() -> "وجدت ${currentlyOnDuty.size} صيدلية مذكورة كمناوبة الآن في بيانات المنصة. يمكنك الاتصال أو فتح المسار مباشرة من النتائج."
                rows.isNotEmpty() -> "لا توجد صيدلية مؤكدة كمناوبة الآن، لكن توجد ${rows.size} مناوبة منشورة ضمن الجدول الحالي. سأعرضها لك دون تخمين."
                else -> "لا توجد مناوبة صيدلية منشورة حالياً في بيانات المنصة. لن أخمّن اسماً أو دواماً غير موجود."
            }
            // On-duty rows are shown when there are any. Otherwise all published rows are shown,
            // capped at 8.
            return R12AssistantTurn(question = cleanQuery, answer = answer, results = emptyList(), pharmacyDuty = (currentlyOnDuty.ifEmpty { rows }).take(8), followupSuggestions = listOf("صيدلية", "طبيب", "خدمات الطوارئ"))
        }
        val nearestRequest = Regex("الأقرب|اقرب|قريب مني|nearest", RegexOption.IGNORE_CASE).containsMatchIn(cleanQuery)
        // A nearest request without a device location is answered with guidance and never reaches
        // the server.
        if (nearestRequest && (context.latitude == null || context.longitude == null)) return R12AssistantTurn(question = previousQuery ?: cleanQuery, answer = "لتحديد الأقرب فعلياً، افتح «قريب مني» واسمح بالوصول إلى موقع جهازك. ما رح أخمّن المسافات أو موقعك.", results = emptyList(), followupSuggestions = listOf("بدي دكتور أطفال", "بدي مطعم"))
        val body = mutableMapOf<String, Any?>("query" to cleanQuery, "limit" to 12)
        context.serviceId?.let { body["context_service_id"] = it }
        context.domain?.let { body["context_domain"] = it }
        // Only the 50 most recent seen keys are sent for exclusion.
        if (context.seenResultKeys.isNotEmpty()) body["exclude_result_keys"] = context.seenResultKeys.takeLast(50)
        if (nearestRequest) { body["sort_mode"] = "nearest"; body["latitude"] = context.latitude!!; body["longitude"] = context.longitude!! }
        else if (Regex("الأفضل|الافضل|أعلى تقييم|اعلى تقييم|best", RegexOption.IGNORE_CASE).containsMatchIn(cleanQuery)) body["sort_mode"] = "rating"
        val root = withTimeoutOrNull(9_000L) { requireBody(api.assistantSearch(body), "تعذر تشغيل Astra Assistant") } ?: throw R9HttpException(504, "انتهت مهلة اتصال Astra بالدليل")
        if (!root.isJsonObject) throw R9ProtocolException("رد مساعد Astra غير صالح")
        val payload = root.asJsonObject
        val understanding = payload.get("understanding")?.takeIf { it.isJsonObject }?.asJsonObject ?: throw R9ProtocolException("رد المساعد لا يتضمن فهم الطلب")
        val summary = stringAny(understanding, "summary_ar")?.takeIf { it.isNotBlank() } ?: throw R9ProtocolException("رد المساعد لا يتضمن إجابة موثوقة")
        val resultsArray = payload.get("results")?.takeIf { it.isJsonArray }?.asJsonArray ?: throw R9ProtocolException("رد المساعد لا يتضمن قائمة نتائج")
        val resultKeys = ArrayList<String>()
        val entities = resultsArray.map { item ->
            if (!item.isJsonObject) throw R9ProtocolException("سجل مساعد غير صالح")
            val obj = item.asJsonObject; val targetKind = stringAny(obj, "kind")
            if (targetKind !in setOf("provider", "organization", "branch")) throw R9ProtocolException("نوع جهة غير معروف من المساعد")
            val serviceId = stringAny(obj, "service_id") ?: throw R9ProtocolException("نتيجة دون رابط خدمة")
            val targetId = stringAny(obj, "target_id") ?: throw R9ProtocolException("نتيجة دون معرف جهة")
            val title = r14DisplayName(obj) ?: throw R9ProtocolException("نتيجة دون اسم منشور")
            // Both ids must parse as UUIDs. One malformed record fails the whole turn instead of
            // being skipped.
            if (runCatching { UUID.fromString(serviceId) }.isFailure || runCatching { UUID.fromString(targetId) }.isFailure) throw R9ProtocolException("معرف خدمة أو جهة غير صالح")
            // The key is recorded before de-duplication and the 12-item cap, so seenResultKeys can
            // hold repeats and more keys than returned entities.
            resultKeys += "$targetKind:$targetId"
            // A branch result must carry its parent organization id.
            val organizationId = if (targetKind == "branch") stringAny(obj, "organization_id") ?: throw R9ProtocolException("فرع دون المؤسسة الأم") else null
            // Branch and organization results are both read as organization entities.
            val forcedType = if (targetKind == "provider") "provider" else "organization"
            val base = toEntity(obj, forcedType, organizationId) ?: throw R9ProtocolException("تعذر قراءة الجهة المنشورة")
            val mappedBranches = if (targetKind == "branch") listOf(MarketplaceBranchDto(targetId, stringAny(obj, "branch_name_ar") ?: title, stringAny(obj, "address_ar"), stringAny(obj, "locality_ar"), stringAny(obj, "phone_public"), doubleAny(obj, "latitude"), doubleAny(obj, "longitude"))) else emptyList()
            // This falls back to the service named in the result row when the entity lists no
            // services.
            val mappedServices = base.services.ifEmpty { listOf(MarketplaceServiceDto(serviceId, stringAny(obj, "service_name_ar"), stringAny(obj, "service_description_ar"))) }
            // The matched branch is listed first, so distinctBy keeps it over a base branch with
            // the same id.
            base.copy(services = mappedServices, branches = (mappedBranches + base.branches).distinctBy { it.id }, matchedTargetKind = targetKind, matchedTargetId = targetId, serviceId = serviceId, serviceName = stringAny(obj, "service_name_ar"), categoryBreadcrumb = stringAny(obj, "category_breadcrumb_ar"))
        }.distinctBy { "${it.matchedTargetKind}:${it.matchedTargetId}" }.take(12)
        val conversation = payload.get("conversation")?.takeIf { it.isJsonObject }?.asJsonObject ?: throw R9ProtocolException("رد المساعد لا يتضمن سياق المحادثة")
        val suggestionsArray = conversation.get("suggested_replies_ar")?.takeIf { it.isJsonArray }?.asJsonArray
        // Entries that are not primitives are dropped, and at most 5 suggestions are kept.
        var suggestions = suggestionsArray?.mapNotNull { if (it.isJsonPrimitive) runCatching { it.asString }.getOrNull() else null }?.take(5).orEmpty()
        val unsupportedDentist = entities.isEmpty() && Regex("دكتور|طبيب|عظم|اسنان|جراح|اطفال|طبيبه").containsMatchIn(normalizedQuery)
        // The server summary is replaced only when there are no results for a doctor-type query
        // and the summary matches the روض|حضان pattern.
        val answer = if (unsupportedDentist && Regex("روض|حضان").containsMatchIn(normalizeArabic(summary))) "ما وصلتني نتائج منشورة مطابقة لطلبك «$cleanQuery» من الدليل حالياً. هذا لا يعني عدم وجود اختصاصيين بالسويداء؛ جرّب تحديد الاختصاص أو المنطقة، أو راجع دليل الخدمات." else summary
        // This filtering applies whenever unsupportedDentist is true, even if the summary was
        // kept.
        if (unsupportedDentist) suggestions = suggestions.filterNot { Regex("روض|حضان").containsMatchIn(normalizeArabic(it)) }
        return R12AssistantTurn(question = cleanQuery, answer = answer, results = entities, followupSuggestions = suggestions, contextServiceId = stringAny(conversation, "context_service_id"), contextDomain = stringAny(conversation, "context_domain"), seenResultKeys = resultKeys, followupApplied = boolAny(conversation, "followup_applied") == true, fromServer = true)
    }

}
