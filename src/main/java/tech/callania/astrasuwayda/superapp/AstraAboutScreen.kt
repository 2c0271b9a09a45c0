/*
 * Shows a scrollable about page with a hero header, panels of Arabic text, a list of product
 * entries, a website button, a tappable email line and a footer. The system back gesture and the
 * hero's back control both call the same onBack callback. Every link goes through the
 * composition's LocalUriHandler, which each ProductLine receives as its onOpen callback. Entries
 * with a null url show no link icon and ignore taps. The only state the screen keeps is its scroll
 * position.
 */
package tech.callania.astrasuwayda.superapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AstraAboutScreen(onBack: () -> Unit) {
    // While this composable is in composition, the system back press runs onBack instead of the
    // default handling, so gesture back and the hero control behave the same.
    BackHandler(onBack = onBack)
    // Read from the composition local once per recomposition; openUri passes the string to the
    // platform, which handles both the web and mailto schemes used below.
    val uriHandler = LocalUriHandler.current

    // Order matters: background comes before the inset paddings, so the page colour also fills
    // behind the status and navigation bars. Scrolling is applied last, so only the content inside
    // the insets scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AstraPage)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        AstraHero(
            title = "حول Lumora",
            subtitle = "نصمّم التقنية لتخدم الإنسان",
            onBack = onBack
        )

        // spacedBy inserts 14dp between consecutive children only, so there is no extra gap before
        // the first panel or after the footer.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            AstraWhitePanel(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Lumora برنامج يجمع خدمات قابلة للوصول والتعميم باستخدام المحتوى والرابط والموقع ورقم الهاتف على أساس هذه التقنية. واجهة المستخدم تُقدَّم بالعربية وبنية RTL."
                )
            }
            AstraWhitePanel(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("منصاتنا ومنتجاتنا", color = AstraNavy, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                    // Every entry gets the same opener lambda, but ProductLine only calls it when
                    // url is non-null.
                    ProductLine("AstraSuwayda", "دليل الخدمات المحلية والتواصل مع مزوّديها", "https://directory.lumora.example/") {
                        uriHandler.openUri(it)
                    }
                    // A null url gives an entry with no icon and no click handler; its lambda is
                    // never run.
                    ProductLine("AstraGo", "حلّ للتاكسي والرحلات ضمن محافظة السويداء؛ التشغيل التجريبي مقيّد", null) {
                        uriHandler.openUri(it)
                    }
                    ProductLine("AstraDelivery", "خدمات طلب التوصيل وإدارة الطرود؛ التشغيل التجريبي مقيّد", null) {
                        uriHandler.openUri(it)
                    }
                    ProductLine("MedBrain", "إدارة المراكز الطبية وسير العمل السريري والإداري", "https://clinic.lumora.example/") {
                        uriHandler.openUri(it)
                    }
                    ProductLine("AstraKinder", "إدارة الروضات والتواصل بين الإدارة والمعلمين والأهل", "https://nursery.lumora.example/") {
                        uriHandler.openUri(it)
                    }
                    ProductLine("AstraLearn", "منصة تعلم رقمي ودروس تفاعلية وأدوات تعليمية", "https://school.lumora.example/") {
                        uriHandler.openUri(it)
                    }
                    ProductLine("AgriNova", "مبادرة تقنية زراعية لخدمة المزارعين والعمليات الزراعية", null) {
                        uriHandler.openUri(it)
                    }
                    ProductLine("Lumora ISP & MyLumora", "حلول إدارة مزوّدي الإنترنت وتجربة المشترك", null) {
                        uriHandler.openUri(it)
                    }
                }
            }
            AstraWhitePanel(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "تواصل معنا عبر الموقع الرسمي أو البريد الإلكتروني."
                )
            }
            AstraAction(
                "الموقع الرسمي — Lumora",
                { uriHandler.openUri("https://lumora.example/") },
                modifier = Modifier.fillMaxWidth()
            )
            // The displayed address and the mailto target are separate literals, so changing one
            // does not update the other.
            Text(
                "Info@lumora.example",
                modifier = Modifier.fillMaxWidth().clickable { uriHandler.openUri("mailto:Info@lumora.example") },
                color = AstraBlue,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // align is available because this sits in a ColumnScope; it centres this text alone,
            // while its siblings fill the width.
            Text(
                "© Lumora",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = AstraMuted
            )
        }
    }
}

/**
 * Renders one product entry as a name row above a muted summary, followed by a divider that is
 * emitted into the caller's layout as a sibling of the entry.
 */
@Composable
private fun ProductLine(
    name: String,
    summary: String,
    url: String?,
    onOpen: (String) -> Unit
) {
    // clickable is chained before padding, so the touch target includes the 9dp vertical padding.
    // The empty Modifier leaves the chain unchanged when there is no link.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Only lines with a link are clickable.
            .then(if (url != null) Modifier.clickable { onOpen(url) } else Modifier)
            .padding(vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the name take the leftover row width, which pushes the icon to the
            // trailing edge on whichever side the layout direction puts it.
            Text(name, modifier = Modifier.weight(1f), color = AstraNavy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (url != null) {
                // The description includes the entry name, so a screen reader announces which
                // entry the link opens.
                Icon(Icons.Rounded.Link, contentDescription = "فتح $name", tint = AstraBlue)
            }
        }
        Text(summary, color = AstraMuted, fontSize = 13.sp, lineHeight = 22.sp)
    }
    // The divider sits outside the clickable Column, so taps on it do nothing. It is also drawn
    // after the last entry.
    HorizontalDivider(color = Color(0xFFE4EAF2))
}
