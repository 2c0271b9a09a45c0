/*
 * Holds reusable Compose slot lambdas for the operator workspace: text labels, icons, an empty
 * slot, a dialog-style title and an icon-plus-text label. Each is a val in an object, so each
 * lambda is built once when the object initializes, and every caller gets that same instance.
 * Lambdas with a RowScope receiver can only be invoked where a RowScope is in scope, such as the
 * body of a Row. The plain () -> Unit ones fit any slot of that type.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object OperatorWorkspaceScreenContents {
  val shieldIcon: @Composable () -> Unit = @Composable {
    // The Box only moves the icon off its default placement when a caller gives it more room than
    // the icon needs.
    Box(contentAlignment = Alignment.Center) {
      Icon(
        imageVector = Icons.Rounded.Shield,
        contentDescription = null,
        tint = OperatorInk
      )
    }
  }

  val switchToCustomerLabel: @Composable RowScope.() -> Unit = @Composable {
    // This and mapLabel set OperatorBlue explicitly. The labels without a color take the content
    // color of whatever they are placed inside.
    Text(text = "التحويل إلى عميل", color = OperatorBlue)
  }

  val toRiderLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "إلى الراكب")
  }

  val tripRouteLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "مسار الرحلة")
  }

  val refreshLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "تحديث")
  }

  val refreshAccountLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "تحديث الحساب")
  }

  val showNewRequestLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "عرض طلب الرحلة الجديد")
  }

  val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "إلغاء")
  }

  val mapLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "الخريطة", color = OperatorBlue)
  }

  val zoomOutIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Remove,
      contentDescription = "تصغير الخريطة",
      tint = OperatorBlue
    )
  }

  val locateMeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "موقعي / تحديث المسار")
  }

  val clearRouteLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "مسح المسار")
  }

  val backToServicesIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
      contentDescription = "الخدمات",
      tint = OperatorInk
    )
  }

  val showRouteOnMapLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "عرض مسار الرحلة على الخريطة")
  }

  val mapLayerIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Layers,
      contentDescription = "طبقة الخريطة",
      tint = OperatorBlue
    )
  }

  val refreshAccountIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Refresh,
      contentDescription = "تحديث بيانات الحساب",
      tint = OperatorInk
    )
  }

  // Content that draws nothing.
  val emptyContent: @Composable () -> Unit = @Composable {
  }

  val confirmLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "تأكيد")
  }

  /**
   * This title has no RowScope receiver, so it can go into a slot typed () -> Unit.
   */
  val confirmTripUpdateTitle: @Composable () -> Unit = @Composable {
    Text(text = "تأكيد تحديث الرحلة")
  }

  val zoomInIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Add,
      contentDescription = "تكبير الخريطة",
      tint = OperatorBlue
    )
  }

  val locateMeIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.GpsFixed,
      contentDescription = "موقعي وتحديث الملاحة",
      tint = OperatorBlue
    )
  }

  val navigationLabel: @Composable RowScope.() -> Unit = @Composable {
    // The icon is fixed at 18.dp, below the 24.dp default for Material icons. It also has its own
    // description, so the label's text and the icon are both read out.
    Icon(
      imageVector = Icons.Rounded.Route,
      contentDescription = "عرض الملاحة",
      modifier = Modifier.size(18.dp),
      tint = OperatorBlue
    )
    // The 4.dp spacer separates the icon from the text. The 12.sp size overrides whatever text
    // size the surrounding style would supply.
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "الملاحة", color = OperatorBlue, fontSize = 12.sp)
  }
}
