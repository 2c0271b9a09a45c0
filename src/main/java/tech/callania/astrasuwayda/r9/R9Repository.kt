/*
 * Loads marketplace data, search and assistant answers, entity details, ratings and account
 * sessions from a Retrofit API, and turns loosely shaped Gson JSON into app models. The top-level
 * helpers read the first usable value among several alias keys. `toEntity`, reached through
 * `extractEntities` and the directory and assistant parsers, maps the many payload shapes onto
 * `MarketplaceEntityDto`. Home data goes from `loadHome` to `enrichHome`, which merges offers,
 * catalog lists and batched ratings under separate timeouts. Both methods store their result in
 * `homeCache`, and `assistantTurn` reads that cache for offer questions. Login and refresh write
 * tokens to `R9SessionStore` before `me` fetches the identity, and failed restores and logout
 * clear the store.
 */
package tech.callania.astrasuwayda.r9

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Response

/**
 * Returns the value of the first key whose value is a non-blank JSON primitive. Objects, arrays
 * and JSON null are skipped. Numbers come back as text, so `{"id": 42}` gives "42". A padded value
 * such as " a " is returned untrimmed.
 */
internal fun JsonObject.stringAny(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key -> runCatching { get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() } }.getOrNull() }

/**
 * Looks for a display name in three places: Arabic-specific flat keys, then generic ones in the
 * listed order, then a `display` field that may be a plain string or an object.
 */
internal fun JsonObject.r14DisplayName(): String? {
    stringAny("display_name_ar", "displayNameAr", "name_ar", "nameAr", "organization_name_ar", "provider_name_ar", "name", "title_ar", "label_ar", "title")
        ?.takeIf { it.isNotBlank() }
        ?.let { return it }

    val display = get("display") ?: return null
    return when {
        // A string `display` is trimmed, so "  Name " becomes "Name". A string holding only spaces
        // gives null.
        display.isJsonPrimitive && display.asJsonPrimitive.isString -> display.asString.trim().takeIf { it.isNotBlank() }
        display.isJsonObject -> display.asJsonObject.stringAny("name_ar", "display_name_ar", "name", "title_ar")
        else -> null
    }
}

/**
 * Gson parses numeric strings here, so "4.5" gives 4.5. A non-numeric string throws inside
 * `runCatching`, and the next key is tried.
 */
internal fun JsonObject.doubleAny(vararg keys: String): Double? =
    keys.firstNotNullOfOrNull { key -> runCatching { get(key)?.takeIf { it.isJsonPrimitive }?.asDouble }.getOrNull() }

/**
 * A JSON number is truncated by Gson, so 4.9 gives 4. A string such as "4.9" fails integer parsing
 * and is skipped.
 */
internal fun JsonObject.intAny(vararg keys: String): Int? =
    keys.firstNotNullOfOrNull { key -> runCatching { get(key)?.takeIf { it.isJsonPrimitive }?.asInt }.getOrNull() }

/**
 * Gson turns any string into a boolean, with only "true" (any case) giving true. So the first
 * present primitive key always wins: "yes" or 1 gives false, never null.
 */
internal fun JsonObject.boolAny(vararg keys: String): Boolean? =
    keys.firstNotNullOfOrNull { key -> runCatching { get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean }.getOrNull() }

/**
 * Any non-2xx response throws with its status in the message. A 2xx response without a body, such
 * as a 204, also throws, using the same code and the bare message.
 */
internal fun <T> Response<T>.requireBody(message: String): T {
    if (!isSuccessful) throw R9HttpException(code(), "$message (HTTP ${code()})")
    return body() ?: throw R9HttpException(code(), message)
}

/**
 * Combines the network API with the token store. Apart from `homeCache`, all state lives in the
 * session store.
 */
class R9Repository(internal val api: R9Api, private val session: R9SessionStore) {
    /**
     * In-memory cache of the last loaded or enriched home payload.
     */
    @Volatile private var homeCache: MarketplaceHomeDto? = null

    // ── Home ────────────────────────────────────────────────────────────────

    suspend fun loadHome(): MarketplaceHomeDto = api.marketplaceHome().requireBody("تعذر تحميل الصفحة الرئيسية").also { homeCache = it }

    /**
     * Enriches a home payload with live offers, catalog fallbacks, and backend ratings.
     * Each source has its own timeout; a failed or timed-out source falls back to the payload's own data.
     */
    suspend fun enrichHome(raw: MarketplaceHomeDto): MarketplaceHomeDto {
        // If published offers cannot be loaded, the offers bundled with the home payload are kept
        // as the fallback.
        val fallbackOffers = raw.offers
        // The four sections are concatenated in this order before de-duplication, so an entity in
        // both `recommended` and `highestRated` keeps its `recommended` copy.
        val combined = (raw.recommended + raw.recentlyAdded + raw.highestRated + raw.openNow)
            .distinctBy { "${it.entityType}:${it.entityId}" }

        // A failed request, a protocol error or more than 3 s all give null here. A valid response
        // with no published items gives an empty list, and that empty list replaces the fallback
        // offers.
        val publishedOffers = withTimeoutOrNull(3_000L) { runCatching { parsePublishedOffers(api.publicOffers().requireBody("تعذر تحميل العروض")) }.getOrNull() }
        val offers = publishedOffers ?: fallbackOffers
        // Catalog candidates are only fetched when no highest-rated entry carries a rating yet
        val homeCatalog = if (raw.highestRated.any { it.rating.ratingCount > 0 }) emptyList<MarketplaceEntityDto>() else withTimeoutOrNull(2_500L) {
            // The four public lists are requested concurrently. A non-success response makes
            // `parseRankingEntities` throw inside `runCatching`, so that list contributes nothing.
            // If the whole group exceeds 2.5 s, the catalog is empty.
            coroutineScope {
                listOf(
                    async { api.publicDoctors() to "doctor" },
                    async { api.publicPharmacies() to "pharmacy" },
                    async { api.publicMedicalDevices() to "medical_device" },
                    async { api.publicOpticalShops() to "optical_shop" }
                ).flatMap { deferred ->
                    runCatching { deferred.await().let { (response, entityType) -> parseRankingEntities(response, entityType) } }.getOrDefault(emptyList())
                }.distinctBy { "${it.entityType}:${it.entityId}" }
            }
        } ?: emptyList()
        // Payload rows come before catalog rows, so the payload copy of an entity wins
        // de-duplication.
        val enrichCandidates = (combined + homeCatalog).distinctBy { "${it.entityType}:${it.entityId}" }
        // Only the first 24 unique candidates are looked up. Rows past that limit, and all rows
        // after a timeout, keep the rating they arrived with.
        val ratingMap = withTimeoutOrNull(2_500L) { enrichRatingMap(enrichCandidates, maxItems = 24) } ?: emptyMap()
        // Replaces a row's rating only when the lookup returned one for its "type:id" key.
        fun enrich(rows: List<MarketplaceEntityDto>) = rows.map { row ->
            val key = "${row.entityType}:${row.entityId}"
            val rating = ratingMap[key] ?: row.rating
            row.copy(rating = rating)
        }

        // `highestRated` is rebuilt from every candidate, not only the original section. Ratings
        // are ranked by the confidence score, so 5.0 from 1 rating scores (5+20)/6 ≈ 4.17, while
        // 4.6 from 20 ratings scores (92+20)/25 = 4.48 and ranks higher. Only the top 12 are kept.
        return raw.copy(
            recommended = enrich(raw.recommended),
            recentlyAdded = enrich(raw.recentlyAdded),
            highestRated = enrich(enrichCandidates).filter { it.rating.ratingCount > 0 }.sortedWith(compareByDescending<MarketplaceEntityDto> { ratingConfidenceScore(it.rating) }.thenByDescending { it.rating.ratingCount }.thenByDescending { it.rating.averageRating }).take(12),
            openNow = enrich(raw.openNow),
            offers = offers
        ).also { homeCache = it }
    }

    /**
     * One public list ("doctor", "pharmacy", …). Its rows keep the provider or organization type they
     * carry, which the rating and detail paths are keyed on; a failed list throws and counts as empty.
     */
    private fun parseRankingEntities(response: Response<JsonElement>, entityType: String): List<MarketplaceEntityDto> {
        // `entityType` only labels the error message. The rows' own types come from
        // `extractEntities`.
        if (!response.isSuccessful) throw R9HttpException(response.code(), "تعذر تحميل القائمة العامة $entityType (HTTP ${response.code()})")
        return extractEntities(response.body())
    }

    /**
     * A structural problem in the body rejects the whole list by throwing: a non-object body,
     * `items` missing or not an array, or any element that is not an object. An item missing a
     * required field is simply skipped. Duplicate ids keep their first item, and at most 24 offers
     * are returned.
     */
    private fun parsePublishedOffers(body: JsonElement): List<MarketplaceOfferDto> {
        if (!body.isJsonObject) throw R9ProtocolException("صيغة العروض غير صالحة")
        val items = body.asJsonObject.get("items") ?: throw R9ProtocolException("رد العروض لا يحتوي قائمة موثوقة")
        if (!items.isJsonArray) throw R9ProtocolException("رد العروض لا يحتوي قائمة موثوقة")
        return items.asJsonArray.mapNotNull { element ->
            if (!element.isJsonObject) throw R9ProtocolException("عرض بلا سجل صالح")
            val item = element.asJsonObject
            // Only an exact "published" status passes. Any other status, or a missing one, drops
            // the item.
            if (item.stringAny("status") != "published") return@mapNotNull null
            val id = item.stringAny("id") ?: return@mapNotNull null
            val title = item.stringAny("title_ar")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Offers must point to an organization or a provider, because the detail paths only
            // know these two types.
            val entityType = item.stringAny("entity_type")?.takeIf { it == "organization" || it == "provider" } ?: return@mapNotNull null
            val entityId = item.stringAny("entity_id") ?: return@mapNotNull null
            val originalPrice = item.doubleAny("original_price")
            val offerPrice = item.doubleAny("offer_price")
            // Currency defaults to "SYP" when it is missing.
            val currency = item.stringAny("currency") ?: "SYP"
            // A price line is shown only for a real discount: the original price is above the
            // offer price and the offer price is not negative. For example, 15000.0 and 12000.0
            // give "15000 ← 12000 SYP". Decimals are truncated by `toLong`.
            val priceText = if (originalPrice != null && offerPrice != null && originalPrice > offerPrice && offerPrice >= 0.0) {
                "${originalPrice.toLong()} ← ${offerPrice.toLong()} $currency"
            } else null
            // Arguments are positional, so their order must match the `MarketplaceOfferDto`
            // constructor.
            MarketplaceOfferDto(
                id,
                title,
                item.stringAny("description_ar"),
                priceText,
                item.stringAny("starts_at"),
                item.stringAny("ends_at"),
                entityType,
                entityId,
                item.stringAny("entity_name_ar")
            )
        }.distinctBy { it.id }.take(24)
    }

    /**
     * Running `r9Search` inside `coroutineScope` makes its parallel requests children of the
     * caller, so cancelling the caller cancels them.
     */
    suspend fun search(query: String, includeRatings: Boolean = true): List<MarketplaceEntityDto> = coroutineScope {
        r9Search(query, includeRatings, this@R9Repository)
    }

    suspend fun discoverPublishedNames(nameQuery: String): List<MarketplaceEntityDto> = coroutineScope {
        // Both lookups run concurrently; results are merged and de-duplicated by type and id.
        val providers = async { discover(nameQuery, true) }
        val organizations = async { discover(nameQuery, false) }
        (providers.await() + organizations.await())
            .distinctBy { "${it.entityType}:${it.entityId}" }
    }

    // Queries one discovery endpoint; failures yield an empty list.
    internal suspend fun discover(query: String, providers: Boolean): List<MarketplaceEntityDto> {
        // Each endpoint is asked for at most 30 rows. A thrown call becomes null and ends up as an
        // empty list.
        val response = runCatching { if (providers) api.discoveryProviders(query, 30) else api.discoveryOrganizations(query, 30) }.getOrNull()
        // A non-success response or a null body gives an empty list. Rows must pass the name
        // policy, and their type is then overwritten by the endpoint that was queried, whatever
        // type the row carried.
        return response?.takeIf { it.isSuccessful }?.body()?.let(::extractEntities).orEmpty()
            .filter { R14NameSearchPolicy.matches(query, it.displayNameAr) }
            .map { it.copy(entityType = if (providers) "provider" else "organization") }
    }

    /**
     * Turns a directory search response into entities that carry the matched service, category
     * trail and target. It throws on responses that break the expected contract. It drops rows
     * that the plan's policy rejects and branch rows that lack a parent organization.
     */
    internal fun parseLinkedDirectory(body: JsonElement, plan: R14SearchPolicy.Plan): List<MarketplaceEntityDto> {
        val items = when {
            body.isJsonArray -> body.asJsonArray
            body.isJsonObject -> {
                val obj = body.asJsonObject
                val data = obj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                // The first key present wins, in this order: `results`, `items`, `data.results`,
                // `data.items`, then `data` itself when it is an array. A key that is present but
                // holds a non-array value, including JSON null, stops the search and leads to the
                // exception below.
                obj.get("results") ?: obj.get("items") ?: data?.get("results") ?: data?.get("items")
                    ?: obj.get("data")?.takeIf { it.isJsonArray }
            }
            else -> throw R9ProtocolException("وصل رد بحث غير صالح من الخادم")
        }?.takeIf { it.isJsonArray }?.asJsonArray
            ?: throw R9ProtocolException("صيغة استجابة دليل الخدمات غير متوافقة مع التطبيق")
        // For a non-GENERAL intent, at least one row must carry a service id. A single such row is
        // enough to let the whole list through.
        if (plan.intent != R14SearchPolicy.Intent.GENERAL && items.size() > 0) {
            val hasServiceShape = items.any { it.isJsonObject && (it.asJsonObject.has("service_id") || it.asJsonObject.has("serviceId")) }
            if (!hasServiceShape) {
                throw R9ProtocolException("الدليل أعاد نتائج دون معرف الخدمة المرتبطة. يلزم إصلاح عقد API أو التصنيف، وليس إظهار نتائج غير مؤكدة")
            }
        }
        // Counts rows that have both a service id and a non-blank breadcrumb. They are counted
        // before the policy filter, so the final check below can tell bad data from strict
        // filtering.
        var withServiceTrail = 0
        val mapped = items.mapNotNull { element ->
            if (!element.isJsonObject) throw R9ProtocolException("صف دليل خدمات غير صالح")
            val obj = element.asJsonObject
            // With no kind present, the value is an empty string. The row is then treated as a
            // non-branch organization.
            val kind = obj.stringAny("kind", "target_kind", "targetKind", "entity_type", "entityType").orEmpty()
            val serviceId = obj.stringAny("service_id", "serviceId")
            val serviceName = obj.stringAny("service_name_ar", "serviceNameAr")
            // When no ready-made breadcrumb exists, the main category and the subcategory are
            // joined. "A" and "B" give "A > B", one of them alone gives just that name, and
            // neither gives null.
            val breadcrumb = obj.stringAny("category_breadcrumb_ar", "categoryBreadcrumbAr", "category_path_ar", "categoryPathAr") ?: listOfNotNull(
                obj.stringAny("main_category_name_ar", "main_category_ar"),
                obj.stringAny("subcategory_name_ar", "subcategory_ar")
            ).takeIf { it.isNotEmpty() }?.joinToString(" > ")
            if (serviceId != null && !breadcrumb.isNullOrBlank()) withServiceTrail++
            val displayName = obj.r14DisplayName()
                ?: throw R9ProtocolException("نتيجة بحث دون اسم جهة منشورة (display/name)")
            val record = R14SearchPolicy.LinkedRecord(
                serviceId = serviceId,
                serviceNameAr = serviceName,
                categoryBreadcrumbAr = breadcrumb,
                displayNameAr = displayName,
                headlineAr = obj.stringAny("headline_ar", "description_ar"),
                serviceDescriptionAr = obj.stringAny("service_description_ar", "serviceDescriptionAr"),
                localityAr = obj.stringAny("locality_ar", "localityAr"),
            )
            // A row that the policy rejects is dropped without an error.
            if (!R14SearchPolicy.accepts(plan, record)) return@mapNotNull null
            val isBranch = kind.contains("branch", ignoreCase = true)
            // The parent organization id is taken from a flat key or from a nested
            // `organization.id`. A branch without one cannot be opened as an entity, so it is
            // dropped.
            val orgId = obj.stringAny("organization_id", "organizationId")
                ?: obj.get("organization")?.takeIf { it.isJsonObject }?.asJsonObject?.stringAny("id")
            if (isBranch && orgId.isNullOrBlank()) return@mapNotNull null
            val ownerType = if (kind.contains("provider", ignoreCase = true)) "provider" else "organization"
            // For a branch, the entity id is forced to the parent organization id, so the result
            // opens the organization. Other rows let `toEntity` choose the id.
            val base = obj.toEntity(forcedType = ownerType, forcedId = if (isBranch) orgId else null)
                ?: return@mapNotNull null
            // When the entity lists no services, one service is built from the row, even if its id
            // and name are null.
            val finalServices = base.services.ifEmpty {
                listOf(MarketplaceServiceDto(id = serviceId, nameAr = serviceName, descriptionAr = record.serviceDescriptionAr))
            }
            val direct = if (isBranch) listOf(
                MarketplaceBranchDto(
                    id = obj.stringAny("target_id", "targetId"),
                    nameAr = obj.stringAny("branch_name_ar", "branchNameAr"),
                    addressAr = obj.stringAny("address_ar", "addressAr"),
                    localityAr = obj.stringAny("locality_ar", "localityAr"),
                    phonePublic = obj.stringAny("phone_public", "phonePublic"),
                    latitude = obj.doubleAny("latitude", "lat"),
                    longitude = obj.doubleAny("longitude", "lng", "lon"),
                )
            ) else emptyList()
            // A linked branch with coordinates goes first so it wins de-duplication over the entity's own branches.
            val branches = if (direct.any { it.latitude != null && it.longitude != null }) direct + base.branches else base.branches + direct
            // Branches without an id are de-duplicated by coordinates, so two id-less branches
            // that also lack coordinates both use the key "null:null", and only the first is kept.
            base.copy(
                services = finalServices,
                branches = branches.distinctBy { it.id ?: "${it.latitude}:${it.longitude}" },
                matchedServiceId = serviceId,
                matchedServiceNameAr = serviceName,
                matchedCategoryBreadcrumbAr = breadcrumb,
                matchedTargetKind = kind,
                matchedTargetId = obj.stringAny("target_id", "targetId"),
            )
        }
        // The parse throws only in one case: rows arrived, none survived, none had a service
        // trail, and the intent is not GENERAL. If rows with trails were all rejected by the
        // policy, an empty list is returned instead.
        if (items.size() > 0 && mapped.isEmpty() && withServiceTrail == 0 && plan.intent != R14SearchPolicy.Intent.GENERAL) {
            throw R9ProtocolException("الخادم أعاد جهات دون مسار تصنيف ورابط خدمة صالح. تحقق من R43.5R1 وواجهة الدليل")
        }
        return mapped
    }

    /**
     * Answers one assistant query: social replies, published offers, pharmacy duty,
     * or a server-side search whose results are validated and merged into entities.
     */
    suspend fun assistantTurn(query: String, previousQuery: String?, previousResults: List<MarketplaceEntityDto>, context: R72AssistantContext): R12AssistantTurn {
        // The trimmed text is what is sent and shown. The normalized form is used only for local
        // keyword checks.
        val cleanQuery = query.trim()
        val normalizedQuery = normalizeArabic(cleanQuery)
        val intent = R14ConversationPolicy.classify(cleanQuery)
        // Social intents are answered locally without a network call. `effectiveQuery` keeps the
        // previous query, so the topic of the conversation carries over.
        if (intent == R14ConversationPolicy.Kind.GREETING || intent == R14ConversationPolicy.Kind.THANKS || intent == R14ConversationPolicy.Kind.HELP) return R12AssistantTurn(effectiveQuery = previousQuery ?: cleanQuery, reply = R14ConversationPolicy.socialReply(intent), results = emptyList(), suggestions = R14ConversationPolicy.starterSuggestions)
        if (intent == R14ConversationPolicy.Kind.OFFERS) {
            // Cached home offers are used whenever a home payload has been loaded, even if that
            // list is empty. Otherwise the home endpoint is fetched without updating the cache,
            // and more than 2.5 s raises a 504.
            val offers = homeCache?.offers ?: withTimeoutOrNull(2_500L) { api.marketplaceHome().requireBody("تعذر تحميل العروض").offers } ?: throw R9HttpException(504, "انتهت مهلة تحميل العروض المنشورة")
            // The reply counts every offer, but only the first 10 are attached.
            return R12AssistantTurn(effectiveQuery = previousQuery ?: cleanQuery, reply = if (offers.isEmpty()) "ما ظهر عندي عروض منشورة حالياً. فيك تتفقد قسم العروض لاحقاً." else "هاي ${offers.size} من العروض المنشورة حالياً على المنصة. اضغط على العرض لتشوف التفاصيل.", results = emptyList(), offers = offers.take(10), suggestions = listOf("مطعم", "صيدلية مناوبة الآن"))
        }
        // These checks run on the normalized text, so spelling variants that normalization merges,
        // such as a final ة versus ه, match the same keyword.
        if (normalizedQuery.contains("صيدليه") && (normalizedQuery.contains("مناوب") || normalizedQuery.contains("مفتوح") || normalizedQuery.contains("هلق") || normalizedQuery.contains("الان"))) {
            val rows = pharmacyDuty()
            val currentlyOnDuty = rows.filter { it.isOnDutyNow }
            val answer = when {
                currentlyOnDuty.isNotEmpty() -> "وجدت ${currentlyOnDuty.size} صيدلية مذكورة كمناوبة الآن في بيانات المنصة. يمكنك الاتصال أو فتح المسار مباشرة من النتائج."
                rows.isNotEmpty() -> "لا توجد صيدلية مؤكدة كمناوبة الآن، لكن توجد ${rows.size} مناوبة منشورة ضمن الجدول الحالي. سأعرضها لك دون تخمين."
                else -> "لا توجد مناوبة صيدلية منشورة حالياً في بيانات المنصة. لن أخمّن اسماً أو دواماً غير موجود."
            }
            // Pharmacies currently on duty are preferred. If there are none, all published duty
            // rows are shown, capped at 8.
            return R12AssistantTurn(effectiveQuery = cleanQuery, reply = answer, results = emptyList(), pharmacies = (currentlyOnDuty.ifEmpty { rows }).take(8), suggestions = listOf("صيدلية", "طبيب", "خدمات الطوارئ"))
        }
        // The nearest-keyword check runs on the raw trimmed text, so it needs its own hamza and
        // non-hamza alternatives.
        val nearestRequest = Regex("الأقرب|اقرب|قريب مني|nearest", RegexOption.IGNORE_CASE).containsMatchIn(cleanQuery)
        // Without both coordinates, a nearest request is answered with a prompt, and no search is
        // made.
        if (nearestRequest && (context.latitude == null || context.longitude == null)) return R12AssistantTurn(effectiveQuery = previousQuery ?: cleanQuery, reply = "لتحديد الأقرب فعلياً، افتح «قريب مني» واسمح بالوصول إلى موقع جهازك. ما رح أخمّن المسافات أو موقعك.", results = emptyList(), suggestions = listOf("بدي دكتور أطفال", "بدي مطعم"))
        val body = mutableMapOf<String, Any?>("query" to cleanQuery, "limit" to 12)
        context.serviceId?.let { body["context_service_id"] = it }
        context.domain?.let { body["context_domain"] = it }
        // Only the last 50 seen result keys are sent, so the request body stays bounded in a long
        // conversation.
        if (context.seenResultKeys.isNotEmpty()) body["exclude_result_keys"] = context.seenResultKeys.takeLast(50)
        // The coordinates cannot be null here, because the earlier return handles missing ones. A
        // nearest request takes precedence over a best-rated sort.
        if (nearestRequest) { body["sort_mode"] = "nearest"; body["latitude"] = context.latitude!!; body["longitude"] = context.longitude!! }
        else if (Regex("الأفضل|الافضل|أعلى تقييم|اعلى تقييم|best", RegexOption.IGNORE_CASE).containsMatchIn(cleanQuery)) body["sort_mode"] = "rating"
        // The assistant search has 9 s. A timeout becomes a 504, and HTTP errors propagate from
        // `requireBody`.
        val root = withTimeoutOrNull(9_000L) { api.assistantSearch(body).requireBody("تعذر تشغيل Astra Assistant") } ?: throw R9HttpException(504, "انتهت مهلة اتصال Astra بالدليل")
        if (!root.isJsonObject) throw R9ProtocolException("رد مساعد Astra غير صالح")
        val payload = root.asJsonObject
        // A missing `understanding` object, summary or results array makes the whole turn throw,
        // so no partial answer is shown.
        val understanding = payload.get("understanding")?.takeIf { it.isJsonObject }?.asJsonObject ?: throw R9ProtocolException("رد المساعد لا يتضمن فهم الطلب")
        val summary = understanding.stringAny("summary_ar")?.takeIf { it.isNotBlank() } ?: throw R9ProtocolException("رد المساعد لا يتضمن إجابة موثوقة")
        val resultsArray = payload.get("results")?.takeIf { it.isJsonArray }?.asJsonArray ?: throw R9ProtocolException("رد المساعد لا يتضمن قائمة نتائج")
        // Keys are collected in server order before de-duplication, so repeated targets appear
        // more than once.
        val resultKeys = ArrayList<String>()
        // Unlike the directory parser, one malformed result fails the whole turn instead of being
        // skipped.
        val entities = resultsArray.map { item ->
            if (!item.isJsonObject) throw R9ProtocolException("سجل مساعد غير صالح")
            val obj = item.asJsonObject; val targetKind = obj.stringAny("kind")
            if (targetKind !in setOf("provider", "organization", "branch")) throw R9ProtocolException("نوع جهة غير معروف من المساعد")
            val serviceId = obj.stringAny("service_id") ?: throw R9ProtocolException("نتيجة دون رابط خدمة")
            val targetId = obj.stringAny("target_id") ?: throw R9ProtocolException("نتيجة دون معرف جهة")
            val title = obj.r14DisplayName() ?: throw R9ProtocolException("نتيجة دون اسم منشور")
            // Both ids must parse as UUIDs.
            if (runCatching { UUID.fromString(serviceId) }.isFailure || runCatching { UUID.fromString(targetId) }.isFailure) throw R9ProtocolException("معرف خدمة أو جهة غير صالح")
            resultKeys += "$targetKind:$targetId"
            // A branch result is opened through its parent organization: that id becomes the
            // forced entity id, and the type becomes organization.
            val organizationId = if (targetKind == "branch") obj.stringAny("organization_id") ?: throw R9ProtocolException("فرع دون المؤسسة الأم") else null
            val forcedType = if (targetKind == "provider") "provider" else "organization"
            val base = obj.toEntity(forcedType, organizationId) ?: throw R9ProtocolException("تعذر قراءة الجهة المنشورة")
            // The matched branch uses `target_id` as its id. When the row has no branch name, it
            // falls back to the entity title.
            val mappedBranches = if (targetKind == "branch") listOf(MarketplaceBranchDto(targetId, obj.stringAny("branch_name_ar") ?: title, obj.stringAny("address_ar"), obj.stringAny("locality_ar"), obj.stringAny("phone_public"), obj.doubleAny("latitude"), obj.doubleAny("longitude"))) else emptyList()
            val mappedServices = base.services.ifEmpty { listOf(MarketplaceServiceDto(serviceId, obj.stringAny("service_name_ar"), obj.stringAny("service_description_ar"))) }
            // The matched branch comes first, so it replaces a base branch with the same id. All
            // branches with a null id collapse into one.
            base.copy(services = mappedServices, branches = (mappedBranches + base.branches).distinctBy { it.id }, matchedTargetKind = targetKind, matchedTargetId = targetId, matchedServiceId = serviceId, matchedServiceNameAr = obj.stringAny("service_name_ar"), matchedCategoryBreadcrumbAr = obj.stringAny("category_breadcrumb_ar"))
        }.distinctBy { "${it.matchedTargetKind}:${it.matchedTargetId}" }.take(12)
        val conversation = payload.get("conversation")?.takeIf { it.isJsonObject }?.asJsonObject ?: throw R9ProtocolException("رد المساعد لا يتضمن سياق المحادثة")
        val suggestionsArray = conversation.get("suggested_replies_ar")?.takeIf { it.isJsonArray }?.asJsonArray
        // Only string suggestions are kept, and at most 5. If the array is missing, the list is
        // empty.
        var suggestions = suggestionsArray?.mapNotNull { if (it.isJsonPrimitive) runCatching { it.asString }.getOrNull() else null }?.take(5).orEmpty()
        // This is true only when nothing came back and the normalized query contains one of the
        // listed medical words.
        val unsupportedDoctor = entities.isEmpty() && Regex("دكتور|طبيب|عظم|اسنان|جراح|اطفال|طبيبه").containsMatchIn(normalizedQuery)
        // The server summary is replaced only when it also matches the second pattern. Otherwise
        // it is shown unchanged.
        val answer = if (unsupportedDoctor && Regex("روض|حضان").containsMatchIn(normalizeArabic(summary))) "ما وصلتني نتائج منشورة مطابقة لطلبك «$cleanQuery» من الدليل حالياً. هذا لا يعني عدم وجود اختصاصيين بالسويداء؛ جرّب تحديد الاختصاص أو المنطقة، أو راجع دليل الخدمات." else summary
        // This filtering applies whenever unsupportedDoctor is true, even if the summary was
        // kept.
        if (unsupportedDoctor) suggestions = suggestions.filterNot { Regex("روض|حضان").containsMatchIn(normalizeArabic(it)) }
        // `followupApplied` is true only for a literal true from the server. Any other value,
        // including a missing one, counts as false.
        return R12AssistantTurn(effectiveQuery = cleanQuery, reply = answer, results = entities, suggestions = suggestions, contextServiceId = conversation.stringAny("context_service_id"), contextDomain = conversation.stringAny("context_domain"), shownResultKeys = resultKeys, followupApplied = conversation.boolAny("followup_applied") == true, backendGrounded = true)
    }

    /**
     * Matches Arabic combining marks: U+064B to U+065F, plus U+0670.
     */
    private val arTashkeel = Regex("[\\u064B-\\u065F\\u0670]")
    private val extraSpaces = Regex("\\s+")
    /**
     * Matches anything that is not a letter, a digit or a plain space. Combining marks fall into
     * this class too, which is why they are removed first.
     */
    private val specialArabicChars = Regex("[^\\p{L}\\p{N} ]+")

    /**
     * Returns the first listed area name found in the query. The names are written in normalized
     * spelling, with ه in place of ة, so they must be compared against normalized text.
     */
    private fun extractAreaFollowUp(normalizedQuery: String): String? {
        val knownAreas = listOf("شهبا", "صلخد", "السويداء", "القريا", "قنوات", "عرمان", "ملح", "المزرعه")
        return knownAreas.firstOrNull { normalizedQuery.contains(it) }
    }

    /**
     * With no rows, the reply is one of two fixed messages, chosen by whether this is a follow-up.
     * Otherwise it reports the row count and the open-now count, and names the best-rated row by
     * confidence score, with rating count breaking ties.
     */
    private fun groundedAssistantReply(query: String, rows: List<MarketplaceEntityDto>, followUp: Boolean): String {
        if (rows.isEmpty()) {
            return if (followUp) {
                "فهمت أن هذا تكملة لطلبك السابق، لكن لم أجد نتيجة منشورة تطابق الشرط الجديد بما يكفي. جرّب أن تذكر المنطقة أو نوع الخدمة بكلمة واضحة وسأحافظ على سياق المحادثة."
            } else {
                "فهمت أنك تبحث عن «$query»، لكنني لم أجد جهة منشورة مطابقة بما يكفي الآن. جرّب وصف الخدمة بكلمة أبسط أو أضف المنطقة، مثل: مطعم في شهبا أو طبيب أطفال في السويداء."
            }
        }
        val topRated = rows.filter { it.rating.ratingCount > 0 }
            .maxWithOrNull(compareBy<MarketplaceEntityDto> { ratingConfidenceScore(it.rating) }.thenBy { it.rating.ratingCount })
        val openNow = rows.count { it.openNow == true }
        return buildString {
            append(if (followUp) "تابعت على نفس طلبك. " else "فهمت طلبك. ")
            append("وجدت ${rows.size} جهة منشورة مرتبطة بما طلبته.")
            if (openNow > 0) append(" منها $openNow مذكورة كمفتوحة الآن.")
            topRated?.let { row ->
                append(" ومن الخيارات ذات التقييم المنشور يبرز ${row.displayNameAr} (${String.format(Locale.US, "%.1f", row.rating.averageRating)} من ${row.rating.ratingCount} تقييم).")
            }
            append(" يمكنك الآن أن تطلب: الأعلى تقييماً، المفتوح الآن، أو منطقة محددة.")
        }
    }

    /**
     * An unrated entity scores 0.0. This places it below any rated one, since rated scores are
     * pulled towards 4.0.
     */
    private fun ratingConfidenceScore(rating: MarketplaceRatingDto): Double {
        if (rating.ratingCount <= 0) return 0.0
        // Weighted average pulled towards 4.0 as if 5 extra ratings of that value were present.
        return (rating.averageRating * rating.ratingCount + 4.0 * 5.0) / (rating.ratingCount + 5.0)
    }

    /**
     * Checks the listed text keys in order and returns the first non-blank trimmed string. It then
     * recurses into nested `assistant`, `data` or `result` objects, so `{"data":{"reply":" hi "}}`
     * gives "hi". Arrays are never searched.
     */
    private fun extractAssistantText(element: JsonElement): String? {
        if (!element.isJsonObject) return null
        val obj = element.asJsonObject
        listOf(
            "answer_ar", "answer", "response_ar", "response", "reply_ar", "reply",
            "message_ar", "message", "summary_ar", "summary", "text"
        ).forEach { key ->
            obj.get(key)?.takeIf { it.isJsonPrimitive }?.let { p ->
                runCatching { p.asString }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            }
        }
        listOf("assistant", "data", "result").forEach { key ->
            obj.get(key)?.takeIf { it.isJsonObject }?.let { nested ->
                extractAssistantText(nested)?.let { return it }
            }
        }
        return null
    }

    /**
     * Marks are removed before punctuation is replaced. Otherwise a mark inside a word would
     * become a space and split the word. Hamza forms of alef become a bare alef, and ى, ة, ؤ and ئ
     * are folded to ي, ه, و and ي.
     */
    private fun normalizeArabic(value: String): String = value.lowercase(Locale.ROOT)
        .replace(arTashkeel, "")
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
        .replace('ى', 'ي').replace('ة', 'ه').replace('ؤ', 'و').replace('ئ', 'ي')
        .replace(specialArabicChars, " ")
        .replace(extraSpaces, " ").trim()

    /**
     * Unlike `assistantTurn`, this path has no timeout and no validation. Whatever
     * `extractEntities` can read is used, capped at 12 rows, with ratings looked up for those
     * rows.
     */
    suspend fun assistant(query: String): List<MarketplaceEntityDto> {
        val response = api.assistantSearch(mapOf("query" to query.trim(), "limit" to 12))
        val entities = extractEntities(response.requireBody("تعذر تشغيل Nova Helper")).take(12)
        val ratings = enrichRatingMap(entities)
        return entities.map { it.copy(rating = ratings["${it.entityType}:${it.entityId}"] ?: it.rating) }
    }

    suspend fun pharmacyDuty(): List<PharmacyDutyDto> {
        val element = api.pharmacyDuty().requireBody("تعذر تحميل الصيدليات المناوبة")
        // The body may be a bare array or an object wrapping one. Any other shape gives no rows.
        val items = when {
            element.isJsonArray -> element.asJsonArray.toList()
            element.isJsonObject -> element.asJsonObject.let { obj ->
                // The first known key holding an array wins, even when that array is empty.
                val nested = listOf("items", "results", "pharmacies", "duty").firstNotNullOfOrNull { key ->
                    obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.toList()
                }
                nested.orEmpty()
            }
            else -> emptyList()
        }
        // An element that is not an object throws inside `runCatching` and is dropped. A row
        // without a name gets a generic label. Because `boolAny` never returns null for a
        // primitive, a non-boolean duty flag such as "yes" reads as false.
        return items.mapNotNull { item ->
            runCatching {
                val obj = item.asJsonObject
                PharmacyDutyDto(
                    id = obj.stringAny("id", "pharmacy_id", "branch_id"),
                    pharmacyNameAr = obj.stringAny("pharmacy_name_ar", "name_ar", "name") ?: "صيدلية",
                    addressAr = obj.stringAny("address_ar", "address_text_ar", "address", "locality_ar"),
                    phone = obj.stringAny("phone", "phone_public", "mobile"),
                    startsAt = obj.stringAny("starts_at", "start_at", "from"),
                    endsAt = obj.stringAny("ends_at", "end_at", "to"),
                    isOnDutyNow = obj.boolAny("is_on_duty_now", "on_duty_now", "active_now") ?: false,
                    latitude = obj.doubleAny("latitude", "lat"),
                    longitude = obj.doubleAny("longitude", "lng", "lon")
                )
            }.getOrNull()
        }
    }
    suspend fun entityDetail(entity: MarketplaceEntityDto): MarketplaceEntityDto {
        // Uses the provider endpoint only for "provider". Every other type goes to the
        // organization endpoint.
        val response = if (entity.entityType == "provider") api.providerDetail(entity.entityId) else api.organizationDetail(entity.entityId)
        // A non-success response, or a body `toEntity` cannot read, returns the given entity
        // unchanged. The forced type and id keep the detailed copy under the same "type:id" key.
        return if (response.isSuccessful) {
            val item = response.body()?.let { it.toEntity(entity.entityType, entity.entityId) }
            item ?: entity
        } else entity
    }
    suspend fun publicRating(type: String, id: String): DirectRatingDto =
        api.publicRating(type, id).requireBody("تعذر تحميل التقييمات")
    suspend fun registerEmail(fullName: String, email: String, password: String) {
        // Email is trimmed and lowercased before sending. The password is sent exactly as typed.
        val cleanEmail = email.trim().lowercase()
        val cleanName = fullName.trim()
        api.registerEmail(EmailRegisterBody(cleanEmail, cleanName, password)).requireBody("تعذر إنشاء الحساب وإرسال رمز البريد")
    }
    suspend fun verifyRegisteredEmail(email: String, code: String) {
        val cleanEmail = email.trim().lowercase()
        val cleanCode = code.trim()
        api.verifyEmail(EmailVerifyBody(cleanEmail, cleanCode)).requireBody("تعذر التحقق من رمز البريد")
    }
    suspend fun resendRegisteredEmail(email: String) {
        val cleanEmail = email.trim().lowercase()
        api.resendEmailVerification(EmailResendBody(cleanEmail)).requireBody("تعذر إعادة إرسال رمز التحقق")
    }

    suspend fun login(email: String, password: String): R9Identity {
        // The email is only trimmed here, not lowercased.
        val response = api.login(LoginBody(email.trim(), password))
        val body = response.requireBody("تعذر تسجيل الدخول")
        // The access token is required, but the refresh token is optional.
        val access = body.stringAny("access_token", "accessToken", "token")
            ?: throw R9HttpException(500, "لم يرجع الخادم رمز دخول صالحاً")
        val refresh = body.stringAny("refresh_token", "refreshToken")
        // Tokens must be saved before `me`, because `me` reads the access token from the session
        // store.
        session.saveTokens(access, refresh)
        return me(false) ?: throw R9HttpException(401, "تعذر التحقق من الحساب")
    }

    suspend fun loginWithVerifiedTokens(access: String, refresh: String?): R9Identity {
        // Throws `IllegalArgumentException` for a blank token.
        require(access.isNotBlank())
        session.saveTokens(access, refresh)
        return try {
            me(false) ?: throw R9HttpException(401, "تعذّر التحقق من جلسة الهاتف")
        } catch (error: Throwable) {
            // Unlike `login`, any failure here clears the stored session before the error is
            // rethrown.
            session.clear()
            throw error
        }
    }

    suspend fun restoreSession(): R9Identity? {
        // With neither token stored, the method returns null without any network call.
        if (session.accessToken.isNullOrBlank() && session.refreshToken.isNullOrBlank()) return null
        return try {
            // A null from `me`, meaning a 401 or 403, is returned as-is. Only an exception leads
            // to the forced refresh and, if that also fails, to clearing the session.
            me(false)
        } catch (_: Throwable) {
            try {
                me(true)
            } catch (_: Throwable) {
                session.clear()
                null
            }
        }
    }

    suspend fun me(forceRefresh: Boolean = false): R9Identity? {
        // Refreshes first when forced or when no access token is stored. If no refresh token
        // exists, `refreshAccessToken` throws a 401.
        if (forceRefresh || session.accessToken.isNullOrBlank()) refreshAccessToken()
        val token = session.accessToken ?: return null
        var response = api.me("Bearer $token")
        // A 401 is retried once after a refresh, but only when a refresh token exists.
        if (response.code() == 401 && session.refreshToken != null) {
            refreshAccessToken()
            val renewed = session.accessToken ?: return null
            response = api.me("Bearer $renewed")
        }
        // A remaining 401 or 403 means "not signed in" and returns null. Other errors throw from
        // `requireBody`.
        if (response.code() == 401 || response.code() == 403) return null
        val body = response.requireBody("تعذر تحميل الحساب")
        // The name falls back through the name aliases, then the email, then a generic label, so
        // `saveIdentity` always gets a non-null name.
        val name = body.stringAny("name", "display_name", "displayName", "full_name", "fullName")
            ?: body.stringAny("email")
            ?: "مستخدم AstraSuwayda"
        val email = body.stringAny("email")
        session.saveIdentity(name, email)
        return R9Identity(name, email, body)
    }

    suspend fun logout() {
        val refresh = session.refreshToken
        // Server logout is best effort. Its failure is ignored, and the local session is cleared
        // regardless.
        if (!refresh.isNullOrBlank()) runCatching { api.logout(RefreshBody(refresh)) }
        session.clear()
    }

    suspend fun myRating(type: String, id: String): Pair<Int?, String?> {
        // Without a token, both values are null rather than an error.
        val token = validAccessToken() ?: return null to null
        val res = api.myRating("Bearer $token", type, id)
        if (!res.isSuccessful) return null to null
        // A missing `rating` object gives nulls. JSON null fields inside it give null for that
        // half of the pair.
        val rating = res.body()?.getAsJsonObject("rating") ?: return null to null
        return rating.get("rating")?.takeIf { !it.isJsonNull }?.asInt to
            rating.get("comment")?.takeIf { !it.isJsonNull }?.asString
    }

    suspend fun saveRating(type: String, id: String, rating: Int, comment: String?) {
        // Writing a rating requires a token, so a missing one throws a 401.
        val token = validAccessToken() ?: throw R9HttpException(401, "يلزم تسجيل الدخول لإرسال التقييم")
        api.putRating(
            "Bearer $token",
            type,
            id,
            DirectRatingBody(rating = rating.coerceIn(1, 5), comment = comment?.trim()?.takeIf { it.isNotEmpty() }),
        ).requireBody("تعذر حفظ التقييم")
    }

    suspend fun deleteRating(type: String, id: String) {
        val token = validAccessToken() ?: throw R9HttpException(401, "يلزم تسجيل الدخول")
        api.deleteRating("Bearer $token", type, id).requireBody("تعذر حذف التقييم")
    }

    private suspend fun validAccessToken(): String? {
        // A refresh happens only when the access token is missing and a refresh token exists. A
        // stored access token is returned as-is.
        if (session.accessToken.isNullOrBlank() && !session.refreshToken.isNullOrBlank()) refreshAccessToken()
        return session.accessToken
    }

    private suspend fun refreshAccessToken() {
        // Without a refresh token, the session counts as ended.
        val refresh = session.refreshToken ?: throw R9HttpException(401, "انتهت جلسة الدخول")
        val body = api.refresh(RefreshBody(refresh)).requireBody("تعذر تجديد جلسة الدخول")
        val access = body.stringAny("access_token", "accessToken", "token") ?: throw R9HttpException(401, "انتهت جلسة الدخول")
        // If the server sends no new refresh token, the old one is kept.
        session.saveTokens(access, body.stringAny("refresh_token", "refreshToken") ?: refresh)
    }

    internal suspend fun enrichRatingMap(rows: List<MarketplaceEntityDto>, maxItems: Int = 12): Map<String, MarketplaceRatingDto> {
        // Rows are deduplicated by their "type:id" key before the limit is applied.
        val unique = rows.distinctBy { "${it.entityType}:${it.entityId}" }.take(maxItems)
        val result = mutableMapOf<String, MarketplaceRatingDto>()
        // Rows are sent in batches of 10, one after another. For example, 24 rows become batches
        // of 10, 10 and 4.
        unique.chunked(10).forEach { chunk ->
            val batch = coroutineScope {
                enrichBatch(chunk)
            }
            result += batch
        }
        return result
    }

    // ── Entities ────────────────────────────────────────────────────────────

    fun extractEntities(element: JsonElement?): List<MarketplaceEntityDto> {
        // Gathers candidate elements and converts each one to an entity. Candidates that fail to
        // convert are dropped, and duplicate "type:id" keys keep the first entity.
        val candidates = mutableListOf<JsonElement>()
        collectEntityCandidates(candidates, element, depth = 0)
        return candidates
            .mapNotNull { runCatching { it.asJsonObject.toEntity() }.getOrNull() }
            .distinctBy { "${it.entityType}:${it.entityId}" }
    }

    private fun collectEntityCandidates(out: MutableList<JsonElement>, element: JsonElement?, depth: Int) {
        // Recursion stops below depth 3, so `{"data":{"results":[...]}}` still reaches the array,
        // at depth 2.
        if (element == null || element.isJsonNull || depth > 3) return
        if (element.isJsonArray) {
            // Array elements are added without any check. Non-objects fail later in `asJsonObject`
            // and are dropped.
            element.asJsonArray.forEach { out += it }
            return
        }
        if (!element.isJsonObject) return
        val obj = element.asJsonObject
        // An object that looks like an entity is added. The method still descends into its
        // containers, so a wrapper that matches contributes both itself and its children.
        if (obj.has("entity_id") || obj.has("target_id") || obj.has("organization_id") ||
            obj.has("provider_id") || obj.has("display_name_ar") || obj.has("provider_name_ar") ||
            (obj.has("id") && (obj.has("display") || obj.has("name_ar") || obj.has("name") || obj.has("organization") || obj.has("provider")))
        ) {
            out += obj
        }
        val containerKeys = listOf(
            "results", "items", "organizations", "providers", "matches",
            "candidates", "entities", "rows", "data", "directory",
        )
        containerKeys.forEach { key -> collectEntityCandidates(out, obj.get(key), depth + 1) }
    }

    /**
     * Reads one entity from a flat row or from a row that wraps it. The wrapped object supplies
     * most fields, and the outer row supplies branch routing, fallbacks and contacts. A forced
     * type or id from the caller overrides what the row says. Returns null when no id or display
     * name can be found.
     */
    private fun JsonObject.toEntity(
        forcedType: String? = null,
        forcedId: String? = null,
    ): MarketplaceEntityDto? {
        val root = this
        // Some payloads nest the real entity under `organization`, `provider`, `entity` or `item`;
        // others are flat.
        var inner: JsonObject? = null
        // The first child object under these keys, checked in this order, is taken as the entity,
        // so `organization` wins over `provider`.
        for (key in listOf("organization", "provider", "entity", "item")) {
            val child = root.get(key)
            if (child != null && child.isJsonObject) {
                inner = child.asJsonObject
                break
            }
        }
        val src = inner ?: root

        // A type containing "provider", in any case, gives provider, and any other value gives
        // organization. With no type at all, the presence of `provider_id` decides.
        val entityType = forcedType ?: run {
            val t = src.stringAny("entity_type", "entityType", "kind", "type")
                ?.let { if (it.contains("provider", true)) "provider" else "organization" }
            t ?: if (src.has("provider_id")) "provider" else "organization"
        }
        val entityId = forcedId ?: (
            if (entityType == "provider") {
                src.stringAny("provider_id", "entity_id", "entityId", "target_id", "targetId", "id")
            } else {
                // A branch row refers to its parent organization.
                val kind = root.stringAny("kind")
                // The branch check reads the kind on the outer row, because that is where
                // directory rows carry it.
                if (kind != null && kind.contains("branch", true)) {
                    root.stringAny("organization_id", "organizationId")
                } else {
                    src.stringAny("organization_id", "entity_id", "entityId", "target_id", "targetId", "id")
                }
            }
            ) ?: return null
        // The name comes from the inner object first, then from the outer row. With neither, there
        // is no entity.
        val displayNameAr = src.r14DisplayName() ?: root.r14DisplayName() ?: return null

        // The rating may be an object or a bare number. For example, `{"rating": 4.2,
        // "rating_count": 7}` gives an average of 4.2 from 7 ratings. With nothing present, the
        // values are 0.0 and 0.
        val ratingObj = src.get("rating")?.takeIf { it.isJsonObject }?.asJsonObject
        val ratingPrim = src.get("rating")?.takeIf { it.isJsonPrimitive }
            ?.let { runCatching { it.asDouble }.getOrNull() }

        return MarketplaceEntityDto(
            entityType = entityType,
            entityId = entityId,
            displayNameAr = displayNameAr,
            displayNameEn = src.stringAny("display_name_en", "name_en", "nameEn"),
            descriptionAr = src.stringAny("description_ar", "descriptionAr", "headline_ar", "headlineAr", "bio_ar", "bioAr"),
            imageUrl = src.stringAny("image_url", "imageUrl", "logo_url", "logoUrl"),
            publicSlug = src.stringAny("public_slug", "slug"),
            verified = src.boolAny("verified", "is_verified") ?: false,
            createdAt = src.stringAny("created_at", "createdAt"),
            updatedAt = src.stringAny("updated_at", "updatedAt"),
            addressAr = src.stringAny("address_ar", "address_text_ar", "address", "locality_ar", "location_ar"),
            localityAr = src.stringAny("locality_ar", "localityAr"),
            latitude = src.doubleAny("latitude", "lat"),
            longitude = src.doubleAny("longitude", "lng", "lon"),
            openNow = src.boolAny("open_now", "openNow"),
            contacts = src.parseContacts(root).ifEmpty { root.parseContacts(root) }
                .ifEmpty {
                    // Reached only when neither the inner nor the outer object has contacts. The
                    // flat phone becomes the primary contact.
                    buildList {
                        src.stringAny("phone_public", "phone", "mobile")?.let { add(MarketplaceContactDto(kind = "phone", labelAr = "الهاتف", value = it, isPrimary = true)) }
                        src.stringAny("whatsapp", "whatsapp_public")?.let { add(MarketplaceContactDto(kind = "whatsapp", labelAr = "واتساب", value = it)) }
                        src.stringAny("email_public", "email")?.let { add(MarketplaceContactDto(kind = "email", labelAr = "البريد الإلكتروني", value = it)) }
                        src.stringAny("website", "website_url")?.let { add(MarketplaceContactDto(kind = "website", labelAr = "الموقع الإلكتروني", value = it)) }
                    }
                },
            services = src.parseServices(root, src),
            branches = src.parseBranches(),
            rating = MarketplaceRatingDto(
                averageRating = ratingObj?.doubleAny("average_rating", "averageRating", "average") ?: ratingPrim ?: src.doubleAny("average_rating", "averageRating", "rating_average") ?: 0.0,
                ratingCount = ratingObj?.intAny("rating_count", "ratingCount", "count") ?: src.intAny("rating_count", "ratingCount", "review_count", "reviewCount") ?: 0,
            ),
            recommendationReasonsAr = (src.getAsJsonArray("recommendation_reasons_ar") ?: src.getAsJsonArray("ranking_reasons_ar"))?.mapNotNull {
                // Entries that are not primitives are dropped from the reason list.
                if (it.isJsonPrimitive) it.asString else null
            }.orEmpty(),
        )
    }

    private fun JsonObject.parseContacts(root: JsonObject): List<MarketplaceContactDto> {
        // A `contacts` array that is present but empty also returns an empty list, so the caller's
        // fallbacks still apply.
        getAsJsonArray("contacts")?.let { arr ->
            return arr.mapNotNull { runCatching { it.asJsonObject.let { c -> MarketplaceContactDto(
                kind = c.stringAny("kind", "type"),
                labelAr = c.stringAny("label_ar", "labelAr", "label"),
                value = c.stringAny("value", "phone", "url"),
                isPrimary = c.boolAny("is_primary", "isPrimary") ?: false,
            ) } }.getOrNull() }
        }
        return emptyList()
    }

    private fun JsonObject.parseServices(root: JsonObject, src: JsonObject): List<MarketplaceServiceDto> {
        getAsJsonArray("services")?.let { arr ->
            return arr.mapNotNull { runCatching {
                val card = it.asJsonObject
                // A service card may wrap its service in a `service` object. Identity fields come
                // from that inner object, and price fields from the card, so
                // `{"service":{"id":"s1"},"price_amount":5000}` gives id "s1" and a price of
                // 5000.0.
                val obj = card.getAsJsonObject("service") ?: card
                MarketplaceServiceDto(
                    id = obj.stringAny("id", "service_id", "serviceId"),
                    nameAr = obj.stringAny("name_ar", "nameAr", "service_name_ar", "serviceNameAr"),
                    descriptionAr = obj.stringAny("description_ar", "descriptionAr", "service_description_ar", "serviceDescriptionAr"),
                    priceMode = card.stringAny("price_mode", "priceMode"),
                    priceAmount = card.doubleAny("price_amount", "priceAmount"),
                    priceMin = card.doubleAny("price_min", "priceMin"),
                    priceMax = card.doubleAny("price_max", "priceMax"),
                    currency = card.stringAny("currency"),
                    durationMinutes = card.intAny("duration_minutes", "durationMinutes"),
                )
            }.getOrNull() }
        }
        // Without a `services` array, one service is built from flat fields, but only when a
        // service name is present.
        val name = stringAny("service_name_ar", "serviceNameAr")
        return listOfNotNull(
            if (name != null) MarketplaceServiceDto(
                id = stringAny("service_id", "serviceId"),
                nameAr = name,
                descriptionAr = stringAny("service_description_ar"),
            ) else null,
        )
    }

    private fun JsonObject.parseBranches(): List<MarketplaceBranchDto> {
        // Each branch that is not an object is dropped. Without a `branches` array, the list is
        // empty.
        getAsJsonArray("branches")?.let { arr ->
            return arr.mapNotNull { runCatching { it.asJsonObject.let { b ->
                MarketplaceBranchDto(
                    id = b.stringAny("id", "branch_id"),
                    nameAr = b.stringAny("name_ar", "nameAr", "name"),
                    addressAr = b.stringAny("address_ar", "address_text_ar", "address", "location_ar"),
                    localityAr = b.stringAny("locality_ar", "localityAr"),
                    phonePublic = b.stringAny("phone_public", "phone", "mobile"),
                    latitude = b.doubleAny("latitude", "lat"),
                    longitude = b.doubleAny("longitude", "lng", "lon"),
                    openNow = b.boolAny("open_now", "openNow"),
                )
            } }.getOrNull() }
        }
        return emptyList()
    }
}
