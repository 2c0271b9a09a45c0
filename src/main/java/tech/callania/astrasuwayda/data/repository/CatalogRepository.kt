package tech.callania.astrasuwayda.data.repository

import tech.callania.astrasuwayda.data.local.BranchEntity
import tech.callania.astrasuwayda.data.local.BranchServiceEntity
import tech.callania.astrasuwayda.data.local.CategoryEntity
import tech.callania.astrasuwayda.data.local.OrganizationEntity
import tech.callania.astrasuwayda.data.local.ProviderEntity
import tech.callania.astrasuwayda.data.local.ProviderServiceEntity
import tech.callania.astrasuwayda.data.local.ServiceEntity
import tech.callania.astrasuwayda.data.remote.BranchDto
import tech.callania.astrasuwayda.data.remote.BranchServiceDto
import tech.callania.astrasuwayda.data.remote.CategoryDto
import tech.callania.astrasuwayda.data.remote.OrganizationDto
import tech.callania.astrasuwayda.data.remote.ProviderDto
import tech.callania.astrasuwayda.data.remote.ProviderServiceDto
import tech.callania.astrasuwayda.data.remote.ServiceDto

/**
 * Metadata key names, kept as constants so every read and write uses the same string.
 */
private const val META_DATASET_VERSION = "dataset_version"

private const val META_LAST_UPDATED = "last_updated_epoch_ms"

/**
 * Straight field copy: hierarchy fields and counts are taken as sent, never recomputed here.
 */
private fun CategoryDto.toEntity() = CategoryEntity(
    id = id,
    parentId = parentId,
    rootId = rootId,
    depth = depth,
    isRoot = isRoot,
    slug = slug,
    nameAr = nameAr,
    iconKey = iconKey,
    sortOrder = sortOrder,
    childCount = childCount,
    serviceCount = serviceCount,
    breadcrumbAr = breadcrumbAr,
    active = active,
    updatedAt = updatedAt
)

/**
 * Prices and currency pass through unchanged, nulls included; nothing orders priceMin against
 * priceMax.
 */
private fun ServiceDto.toEntity() = ServiceEntity(
    id = id,
    categoryId = categoryId,
    nameAr = nameAr,
    descriptionAr = descriptionAr,
    priceMin = priceMin,
    priceMax = priceMax,
    currency = currency,
    active = active,
    updatedAt = updatedAt
)

/**
 * Contact and social fields are copied as-is; no phone or URL normalisation happens here.
 */
private fun ProviderDto.toEntity() = ProviderEntity(
    id = id,
    displayNameAr = displayNameAr,
    headlineAr = headlineAr,
    phonePublic = phonePublic,
    localityAr = localityAr,
    addressAr = addressAr,
    latitude = latitude,
    longitude = longitude,
    rating = rating,
    reviewCount = reviewCount,
    verified = verified,
    imageUrl = imageUrl,
    whatsapp = whatsapp,
    email = email,
    websiteUrl = websiteUrl,
    facebookUrl = facebookUrl,
    instagramUrl = instagramUrl,
    linkedinUrl = linkedinUrl,
    tiktokUrl = tiktokUrl,
    active = active,
    updatedAt = updatedAt
)

private fun OrganizationDto.toEntity() = OrganizationEntity(
    id = id,
    nameAr = nameAr,
    descriptionAr = descriptionAr,
    phonePublic = phonePublic,
    whatsapp = whatsapp,
    email = email,
    websiteUrl = websiteUrl,
    facebookUrl = facebookUrl,
    instagramUrl = instagramUrl,
    linkedinUrl = linkedinUrl,
    tiktokUrl = tiktokUrl,
    active = active,
    updatedAt = updatedAt
)

/**
 * organizationId is copied without checking that the organization exists.
 */
private fun BranchDto.toEntity() = BranchEntity(
    id = id,
    organizationId = organizationId,
    nameAr = nameAr,
    localityAr = localityAr,
    addressAr = addressAr,
    latitude = latitude,
    longitude = longitude,
    phonePublic = phonePublic,
    whatsapp = whatsapp,
    email = email,
    websiteUrl = websiteUrl,
    facebookUrl = facebookUrl,
    instagramUrl = instagramUrl,
    linkedinUrl = linkedinUrl,
    tiktokUrl = tiktokUrl,
    active = active,
    updatedAt = updatedAt
)

/**
 * Link row keyed by providerId and serviceId, with its own active flag separate from the
 * provider's and the service's.
 */
private fun ProviderServiceDto.toEntity() = ProviderServiceEntity(
    providerId = providerId,
    serviceId = serviceId,
    priceTextAr = priceTextAr,
    availabilityTextAr = availabilityTextAr,
    descriptionAr = descriptionAr,
    descriptionEn = descriptionEn,
    active = active
)

/**
 * Same shape as the provider link, minus availability text.
 */
private fun BranchServiceDto.toEntity() = BranchServiceEntity(
    branchId = branchId,
    serviceId = serviceId,
    priceTextAr = priceTextAr,
    descriptionAr = descriptionAr,
    descriptionEn = descriptionEn,
    active = active
)
