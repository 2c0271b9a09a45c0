package tech.callania.astrasuwayda.superapp

/**
 * The name goes over the wire as the delivery request's "kind".
 */
enum class DeliveryOrderKind { SHOP_PICKUP, PERSONAL_PARCEL }
