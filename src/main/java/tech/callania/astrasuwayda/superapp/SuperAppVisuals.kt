package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.callania.astrasuwayda.R

// Slot content that draws nothing
internal val emptyContent: @Composable () -> Unit = {}

/**
 * AutoMirrored flips the arrow under right-to-left layouts; the text is its accessibility
 * description.
 */
internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "رجوع", tint = Color.White) }

/*
 * Defines the shared brand colours and gradients, plus stateless Compose building blocks for
 * screens. AstraHero stacks a gradient background, an AstraWave overlay, the AstraBrand row, a
 * title, an optional subtitle and an optional back button. AstraWave and AstraSkyline draw on a
 * Canvas using fractions of the canvas size, so they scale to whatever size the caller's modifier
 * gives them. The panel, button and greeting composables hold no state and are driven only by
 * their parameters.
 */



val AstraNavy = Color(0xFF082857)
val AstraBlue = Color(0xFF0863C3)
val AstraCyan = Color(0xFF16CEF2)
val AstraPage = Color(0xFFE9F2FF)
val AstraMuted = Color(0xFF5F708A)

val AstraGradient = Brush.linearGradient(
    listOf(Color(0xFF032653), Color(0xFF0750AF), Color(0xFF02B6E8))
)

val AstraButtonBrush = Brush.horizontalGradient(
    listOf(Color(0xFF06358E), Color(0xFF008AE3))
)

@Composable
fun AstraWave(modifier: Modifier = Modifier) {
    // The Canvas draws nothing unless the modifier gives it a size; every coordinate below is a
    // fraction of width or height.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // The top band starts on the left edge at 20% height and curves to the top-right corner,
        // then closes back along the top edge. On a 400x176 canvas it starts at y=35.2, with
        // control points (88, 8.8) and (200, 75.7).
        val first = Path().apply {
            moveTo(0f, h * .20f)
            cubicTo(w * .22f, h * .05f, w * .50f, h * .43f, w, 0f)
            lineTo(w, 0f)
            lineTo(0f, 0f)
            close()
        }
        drawPath(
            first,
            brush = Brush.horizontalGradient(
                listOf(Color(0xFF19CEFF).copy(alpha = .40f), Color(0xFF0552B6).copy(alpha = .08f))
            )
        )
        // The bottom band runs from 95% height on the left to 62% on the right and closes along
        // the bottom edge. The control point at 1.12h pulls the middle of the curve toward the
        // bottom; at t=0.6 it sits near 0.88h, still inside the canvas.
        val second = Path().apply {
            moveTo(0f, h * .95f)
            cubicTo(w * .22f, h * .70f, w * .57f, h * 1.12f, w, h * .62f)
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(
            second,
            brush = Brush.horizontalGradient(
                listOf(Color(0xFF04A9EC).copy(alpha = .16f), Color(0xFF21D4F3).copy(alpha = .42f))
            )
        )
    }
}

@Composable
fun AstraBrand(modifier: Modifier = Modifier) {
    // The fixed 85dp height holds both the 77dp logo and the stacked wordmark.
    Row(
        modifier = modifier.height(85.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Image(
            painter = painterResource(R.drawable.callania_header_transparent),
            contentDescription = "شعار CallaNia",
            modifier = Modifier.size(77.dp),
            contentScale = ContentScale.Fit
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "CallaNia",
                color = Color.White,
                fontSize = 29.sp,
                fontWeight = FontWeight.Black
            )
            // An empty Surface serves only as a 2dp cyan underline beneath the wordmark.
            Surface(
                modifier = Modifier
                    .width(100.dp)
                    .height(2.dp),
                shape = RoundedCornerShape(4.dp),
                color = AstraCyan
            ) {}
        }
    }
}

@Composable
fun AstraHero(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null
) {
    // The header grows by 10dp when a subtitle is given, to make room for the extra line of text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(AstraGradient)
            .height(if (subtitle == null) 176.dp else 186.dp)
    ) {
        // matchParentSize fills the Box without affecting its measured size. Because the wave is
        // emitted before the Column, it draws behind the text.
        AstraWave(Modifier.matchParentSize())
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AstraBrand()

            Text(
                text = title,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.ExtraBold
            )

            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = Color.White.copy(alpha = .90f),
                    fontSize = 13.sp
                )
            }
        }

        // The back button exists only when onBack is supplied and is drawn last, so it sits above
        // the centred content. CenterStart and the auto-mirrored arrow both follow the layout
        // direction, so they flip in right-to-left layouts.
        if (onBack != null) {
            Surface(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 12.dp),
                shape = RoundedCornerShape(15.dp),
                color = Color.White.copy(alpha = .18f)
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "رجوع", tint = Color.White)
                }
            }
        }
    }
}

@Composable
fun AstraWhitePanel(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The 96% white lets a trace of the background show through. No padding is added, so callers
    // must pad inside content.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(26.dp),
        color = Color.White.copy(alpha = .96f),
        shadowElevation = 5.dp
    ) {
        content()
    }
}

@Composable
fun AstraAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Disabled buttons get their own grey container colour. The label is limited to one ellipsized
    // line so it never exceeds the fixed 55dp height.
    Button(
        onClick = onClick,
        modifier = modifier.height(55.dp),
        enabled = enabled,
        shape = RoundedCornerShape(19.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = AstraBlue,
            disabledContainerColor = Color(0xFF9AACC4)
        )
    ) {
        Text(
            text = text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis, maxLines = 1
        )
    }
}

@Composable
fun AstraSecondaryAction(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The height and corner radius match AstraAction so the two buttons line up side by side. The
    // label is clipped at one line rather than ellipsized.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(55.dp),
        shape = RoundedCornerShape(19.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF55A5EB))
    ) {
        Text(
            text,
            color = AstraNavy,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold, maxLines = 1
        )
    }
}

@Composable
fun AccountGreeting(name: String?, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(Icons.Rounded.AccountCircle, null, Modifier.size(49.dp), tint = AstraBlue)
        // weight(1f) gives the text column the remaining row width, so a long name is ellipsized
        // instead of pushing the icon aside.
        Column(modifier = Modifier.weight(1f)) {
            Text("حسابي", fontWeight = FontWeight.Bold, color = AstraNavy, fontSize = 23.sp)
            // A null or blank name shows a sign-in prompt instead.
            Text(
                if (name.isNullOrBlank()) "سجّل الدخول أو أنشئ حساباً جديداً" else name,
                color = AstraMuted,
                fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1
            )
        }
    }
}

@Composable
fun AstraSkyline(modifier: Modifier = Modifier, tone: Color = Color(0xFF7BC5F3)) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Building widths and heights as fractions of the canvas size, drawn left to right
        val widths = listOf(.075f, .050f, .090f, .055f, .070f, .090f, .070f, .055f, .070f, .080f, .060f)
        // Both lists hold 11 entries and are indexed together; heights must be at least as long as
        // widths, or indexing throws. The widths sum to 0.765, so the buildings cover about three
        // quarters of the width and leave the right side empty.
        val heights = listOf(.20f, .42f, .31f, .55f, .29f, .72f, .35f, .49f, .31f, .41f, .22f)
        // x accumulates each building's width so the buildings sit flush. A top of h*(1-height)
        // rests every base on the bottom edge. On a 200x100 canvas the first rect is 15x20 at (0,
        // 80).
        var x = 0f
        widths.indices.forEach { index ->
            val buildingWidth = w * widths[index]
            drawRect(
                tone.copy(alpha = .29f),
                topLeft = Offset(x, h * (1f - heights[index])),
                size = Size(buildingWidth, h * heights[index])
            )
            x += buildingWidth
        }
        // The curve starts 10% left of the canvas and ends at 120% width, so the stroke runs past
        // both edges. It is never closed and is only stroked.
        val path = Path().apply {
            moveTo(-w * .1f, h * .96f)
            cubicTo(w * .24f, h * .63f, w * .53f, h * 1.20f, w * 1.20f, h * .52f)
        }
        // The wide translucent stroke is drawn first and the thin white line over it, which gives
        // a highlighted road line; swapping the order would hide the white line.
        drawPath(path, tone.copy(alpha = .45f), style = Stroke(11.dp.toPx()))
        drawPath(path, Color.White.copy(alpha = .74f), style = Stroke(1.8f.dp.toPx()))
    }
}
