package tech.callania.astrasuwayda.superapp

/**
 * سياسة تخطيط الخريطة: شريط أدوات علوي وورقة سفلية قابلة للطيّ.
 * القيم بوحدة DP.
 */
object R76MapLayoutPolicy {
    /** ارتفاع شريط الأدوات العلوي. */
    const val TOOLBAR_DP = 56

    /** الارتفاع المطويّ للورقة. */
    const val SHEET_COLLAPSED_DP = 124f

    /** نسبة ارتفاع الورقة المفتوحة. */
    const val SHEET_EXPANDED_FRACTION = 0.46f

    /** نسبة ارتفاع الورقة من ارتفاع الخريطة؛ عند الطيّ تُحصر بين 0.14 و0.39، ويُعتمد 200 إن لم يكن الارتفاع عدداً منتهياً. */
    fun sheetFraction(expanded: Boolean, mapHeightDp: Float): Float =
        if (expanded) SHEET_EXPANDED_FRACTION
        else (SHEET_COLLAPSED_DP / (if (mapHeightDp.isFinite()) mapHeightDp.coerceAtLeast(200f) else 200f)).coerceIn(0.14f, 0.39f)
}
