package tech.callania.astrasuwayda.r9

import android.content.Context
import com.google.gson.JsonElement
import java.util.concurrent.atomic.AtomicBoolean

class R9Repository(
    private val api: R9ApiService,
    private val database: R9Database,
    private val appContext: Context,
    private val skipServerFirstOnNextRequest: AtomicBoolean = AtomicBoolean(false),
) {
    private val dao get() = database.entityDao()

    internal fun parseLinkedDirectory(body: JsonElement, plan: R14SearchPolicy.Plan): List<MarketplaceEntityDto> {
        val items = when {
            body.isJsonArray -> body.asJsonArray
            body.isJsonObject -> {
                val obj = body.asJsonObject
                val data = obj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                // The first key present wins even if it is not an array; a non-array value there
                // makes the whole body fail instead of falling through to the next key.
                obj.get("results") ?: obj.get("items") ?: data?.get("results") ?: data?.get("items")
                    ?: obj.get("data")?.takeIf { it.isJsonArray }
            }
            else -> throw R9ProtocolException("وصل رد بحث غير صالح من الخادم")
        }?.takeIf { it.isJsonArray }?.asJsonArray
            ?: throw R9ProtocolException("صيغة استجابة دليل الخدمات غير متوافقة مع التطبيق")
        // An empty list passes; otherwise one row carrying a service id is enough for all rows.
        if (plan.intent != R14SearchPolicy.Intent.GENERAL && items.size() > 0) {
            val hasServiceShape = items.any { it.isJsonObject && (it.asJsonObject.has("service_id") || it.asJsonObject.has("serviceId")) }
            if (!hasServiceShape) {
                throw R9ProtocolException("الدليل أعاد نتائج دون معرف الخدمة المرتبطة. يلزم إصلاح عقد API أو التصنيف، وليس إظهار نتائج غير مؤكدة")
            }
        }
        var withServiceTrail = 0
        val mapped = items.mapNotNull { element ->
            if (!element.isJsonObject) throw R9ProtocolException("صف دليل خدمات غير صالح")
            val obj = element.asJsonObject
            val kind = obj.stringAny("kind", "target_kind", "targetKind", "entity_type", "entityType").orEmpty()
            val serviceId = obj.stringAny("service_id", "serviceId")
            val serviceName = obj.stringAny("service_name_ar", "serviceNameAr")
            val breadcrumb = obj.stringAny("category_breadcrumb_ar", "categoryBreadcrumbAr", "category_path_ar", "categoryPathAr") ?: listOfNotNull(
                obj.stringAny("main_category_name_ar", "main_category_ar"),
                obj.stringAny("subcategory_name_ar", "subcategory_ar")
            ).takeIf { it.isNotEmpty() }?.joinToString(" > ")
            // Counted before the policy filter and the branch checks, so rejected rows still count
            // toward the trail total.
            if (serviceId != null && !breadcrumb.isNullOrBlank()) withServiceTrail++
            val displayName = r14DisplayName(obj)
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
            if (!R14SearchPolicy.accepts(plan, record)) return@mapNotNull null
            val isBranch = kind.contains("branch", ignoreCase = true)
            val orgId = obj.stringAny("organization_id", "organizationId")
                ?: obj.get("organization")?.takeIf { it.isJsonObject }?.asJsonObject?.stringAny("id")
            // A branch row with no organization id is dropped silently, since it cannot be
            // attached to a parent.
            if (isBranch && orgId.isNullOrBlank()) return@mapNotNull null
            // Any kind without "provider", including an empty kind, is treated as an organization.
            val ownerType = if (kind.contains("provider", ignoreCase = true)) "provider" else "organization"
            // For a branch, the entity takes the organization id, so results describe the owning
            // organization.
            val base = obj.toEntity(forcedType = ownerType, forcedId = if (isBranch) orgId else null)
                ?: return@mapNotNull null
            // When the entity lists no services, the linked service from this row stands in.
            val finalServices = base.services.ifEmpty {
                listOf(MarketplaceServiceDto(id = serviceId, nameAr = serviceName, descriptionAr = record.serviceDescriptionAr))
            }
            val direct = if (isBranch) listOf(
                MarketplaceBranchDto(
                    id = obj.stringAny("target_id", "targetId"),
                    nameAr = obj.stringAny("branch_name_ar", "branchNameAr"),
                    addressAr = obj.stringAny("address_ar", "addressAr"),
                    localityAr = obj.stringAny("locality_ar", "localityAr"),
                    phone = obj.stringAny("phone_public", "phonePublic"),
                    latitude = obj.doubleAny("latitude", "lat"),
                    longitude = obj.doubleAny("longitude", "lng", "lon"),
                )
            ) else emptyList()
            // A linked branch with coordinates goes first so it wins de-duplication over the entity's own branches.
            val branches = if (direct.any { it.latitude != null && it.longitude != null }) direct + base.branches else base.branches + direct
            // Branches are keyed by id, else by coordinates; the first occurrence is kept.
            base.copy(
                services = finalServices,
                branches = branches.distinctBy { it.id ?: "${it.latitude}:${it.longitude}" },
                linkedServiceId = serviceId,
                serviceNameAr = serviceName,
                serviceCategoryBreadcrumbAr = breadcrumb,
                directoryTargetKind = kind,
                directoryTargetId = obj.stringAny("target_id", "targetId"),
            )
        }
        // Throws only when rows came back, none survived, none had both a service id and a
        // breadcrumb, and the intent is not GENERAL. Rows dropped by the policy that did carry a
        // trail yield an empty list, not an error.
        if (items.size() > 0 && mapped.isEmpty() && withServiceTrail == 0 && plan.intent != R14SearchPolicy.Intent.GENERAL) {
            throw R9ProtocolException("الخادم أعاد جهات دون مسار تصنيف ورابط خدمة صالح. تحقق من R43.5R1 وواجهة الدليل")
        }
        return mapped
    }

}
