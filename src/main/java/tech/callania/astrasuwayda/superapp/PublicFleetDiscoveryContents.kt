/*
 * Holds the composable lambdas for the fixed icon and text slots of the fleet discovery screen.
 * Because they are top-level values, each one is created once and the same instance is passed to
 * its slot every time it is used.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Fixed slot contents used by the public fleet discovery screen.

// Search field placeholder and leading icon.
internal val driverNameLabel: @Composable () -> Unit = { Text("اسم السائق، السيارة أو اللون") }
/**
 * The null content description leaves the icon undescribed for accessibility services, so the
 * placeholder text carries the field's meaning.
 */
internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Search, null, tint = JourneyMuted) }

// Filter chip labels.
internal val availableNowLabel: @Composable () -> Unit = { Text("المتاحة الآن") }
internal val allCarsLabel: @Composable () -> Unit = { Text("كل السيارات") }
internal val vipLabel: @Composable () -> Unit = { Text("VIP") }

// Button contents for the empty, error and selection states.
internal val showRegisteredCarsLabel: @Composable RowScope.() -> Unit = { Text("عرض السيارات المسجلة") }
/**
 * These use a RowScope receiver, unlike the chip labels, because Material 3 button content slots
 * take a RowScope lambda.
 */
internal val retryLabel: @Composable RowScope.() -> Unit = { Text("إعادة المحاولة") }
/**
 * Only this label sets its own size and weight. The others take their styling from the surrounding
 * text style.
 */
internal val followUpLabel: @Composable RowScope.() -> Unit = { Text("متابعة مع السيارة المختارة", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
