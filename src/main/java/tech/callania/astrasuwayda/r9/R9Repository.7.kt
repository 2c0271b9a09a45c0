package tech.callania.astrasuwayda.r9

class R9Repository(
    client: R9ApiClient = ApiClient.r9ApiClient
) {
    private val api = client.api
    suspend fun pharmacyDuty(): List<PharmacyDutyDto> {
        val element = requireBody(api.pharmacyDuty(), "تعذر تحميل الصيدليات المناوبة")
        // The body may be a bare array or an object wrapping one; any other shape yields an empty
        // list.
        val items = when {
            element.isJsonArray -> element.asJsonArray.toList()
            element.isJsonObject -> element.asJsonObject.let { obj ->
                // The first known key holding an array wins, even when that array is empty.
                val nested = listOf("items", "results", "pharmacies", "duty").firstNotNullOfOrNull { key ->
                    obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.toList()
                }
                // If none of the listed keys holds an array, the result is an empty list rather
                // than an error.
                nested.orEmpty()
            }
            else -> emptyList()
        }
        // Each element is parsed on its own, so one that is not an object or fails to parse is
        // dropped instead of failing the whole list.
        return items.mapNotNull { item ->
            runCatching {
                val obj = item.asJsonObject
                PharmacyDutyDto(
                    id = obj.stringAny("id", "pharmacy_id", "branch_id"),
                    name = obj.stringAny("pharmacy_name_ar", "name_ar", "name") ?: "صيدلية",
                    address = obj.stringAny("address_ar", "address_text_ar", "address", "locality_ar"),
                    phonePublic = obj.stringAny("phone", "phone_public", "mobile"),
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
        // Only "provider" uses the provider endpoint; every other type goes to the organization
        // endpoint.
        val response = if (entity.entityType == "provider") api.providerDetail(entity.entityId) else api.organizationDetail(entity.entityId)
        // A failed response, missing body or unmappable body returns the entity passed in
        // unchanged.
        return if (response.isSuccessful) {
            val item = response.body()?.let { toEntity(it, entity.entityType, entity.entityId) }
            item ?: entity
        } else entity
    }
    suspend fun publicRating(type: String, id: String): DirectRatingDto =
        requireBody(api.publicRating(type, id), "تعذر تحميل التقييمات")
    suspend fun registerEmail(fullName: String, email: String, password: String) {
        // Register, verify and resend trim and lowercase the email the same way, so one address
        // matches across all three calls; the password is sent as typed.
        val cleanEmail = email.trim().lowercase()
        val cleanName = fullName.trim()
        requireBody(
            api.registerEmail(EmailRegisterBody(cleanEmail, cleanName, password)),
            "تعذر إنشاء الحساب وإرسال رمز البريد"
        )
    }
    suspend fun verifyRegisteredEmail(email: String, code: String) {
        val cleanEmail = email.trim().lowercase()
        val cleanCode = code.trim()
        requireBody(
            api.verifyEmail(EmailVerifyBody(cleanEmail, cleanCode)),
            "تعذر التحقق من رمز البريد"
        )
    }
    suspend fun resendRegisteredEmail(email: String) {
        val cleanEmail = email.trim().lowercase()
        requireBody(
            api.resendEmailVerification(EmailResendBody(cleanEmail)),
            "تعذر إعادة إرسال رمز التحقق"
        )
    }
}
