/*
 * Lists the app's navigation destinations, each with an Arabic label, a rounded Material icon and
 * a bottom flag. Only HOME, SEARCH, ASSISTANT and ACCOUNT pass true for that flag; every other
 * entry takes the default false.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Emergency
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material.icons.rounded.LocalPharmacy
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.NewReleases
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Star
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The constants' declaration order is their ordinal and their order in values(), so reordering
 * them changes any list built by iterating over them.
 */
enum class R13Destination(val label: String, val icon: ImageVector, val bottom: Boolean = false) {
    HOME("الرئيسية", Icons.Rounded.Home, true),
    SEARCH("البحث", Icons.Rounded.Search, true),
    NEARBY("قريب مني", Icons.Rounded.MyLocation),
    /**
     * This label is in Latin script, unlike the Arabic labels of the other entries.
     */
    ASSISTANT("Astra", Icons.Rounded.AutoAwesome, true),
    DUTY("الصيدليات المناوبة", Icons.Rounded.LocalPharmacy),
    EMERGENCY("خدمات الطوارئ", Icons.Rounded.Emergency),
    HIGHEST_RATED("الأعلى تقييماً", Icons.Rounded.Star),
    RECENT("أضيف حديثاً", Icons.Rounded.NewReleases),
    OFFERS("العروض", Icons.Rounded.LocalOffer),
    NOTIFICATIONS("الإشعارات", Icons.Rounded.Notifications),
    ACCOUNT("حسابي", Icons.Rounded.Person, true),
    ABOUT("حول AstraSuwayda", Icons.Rounded.Info)
}
