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

/**
 * Each composable is held in a val of this object, so it is created once and every use gets the
 * same instance. Equal lambda references let callers that receive them skip recomposition.
 */
internal object ComposableSingletonsOperatorWorkspaceScreenKt {
  val lambda_1039858169: @Composable () -> Unit = @Composable {
    Box(contentAlignment = Alignment.Center) {
      // A null description marks the shield as decorative, so accessibility services skip it.
      Icon(
        imageVector = Icons.Rounded.Shield,
        contentDescription = null,
        tint = OperatorInk
      )
    }
  }

  /**
   * An explicit color overrides the content color the enclosing slot provides. The other labels
   * without a color inherit it.
   */
  val lambda1782370826: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "التحويل إلى عميل", color = OperatorBlue)
  }

  val lambda803571860: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "إلى الراكب")
  }

  val lambda1161660093: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "مسار الرحلة")
  }

  val lambda1858409838: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "تحديث")
  }

  val lambda8349815: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "تحديث الحساب")
  }

  val lambda_121981718: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "عرض طلب الرحلة الجديد")
  }

  val lambda_252576208: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "إلغاء")
  }

  val lambda_268603598: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "الخريطة", color = OperatorBlue)
  }

  val lambda_524077425: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Remove,
      contentDescription = "تصغير الخريطة",
      tint = OperatorBlue
    )
  }

  val lambda_576888761: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "موقعي / تحديث المسار")
  }

  val lambda_1708210612: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "مسح المسار")
  }

  /**
   * The auto-mirrored arrow flips under a right-to-left layout direction, so it keeps pointing
   * back next to the Arabic labels.
   */
  val lambda_783996781: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
      contentDescription = "الخدمات",
      tint = OperatorInk
    )
  }

  val lambda_841456372: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "عرض مسار الرحلة على الخريطة")
  }

  val lambda_911236655: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Layers,
      contentDescription = "طبقة الخريطة",
      tint = OperatorBlue
    )
  }

  val lambda1256040586: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Refresh,
      contentDescription = "تحديث بيانات الحساب",
      tint = OperatorInk
    )
  }

  // Content that draws nothing.
  val lambda180282111: @Composable () -> Unit = @Composable {
  }

  val lambda1335595935: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "تأكيد")
  }

  val lambda_1403581173: @Composable () -> Unit = @Composable {
    Text(text = "تأكيد تحديث الرحلة")
  }

  val lambda1429826608: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Add,
      contentDescription = "تكبير الخريطة",
      tint = OperatorBlue
    )
  }

  val lambda_1421730968: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.GpsFixed,
      contentDescription = "موقعي وتحديث الملاحة",
      tint = OperatorBlue
    )
  }

  /**
   * The RowScope receiver means this content must run inside a row slot such as a button body, so
   * the icon, spacer and text sit on one line.
   */
  val lambda_1427900798: @Composable RowScope.() -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Route,
      contentDescription = "عرض الملاحة",
      modifier = Modifier.size(18.dp),
      tint = OperatorBlue
    )
    // A 4dp gap keeps the 18dp icon from touching the 12sp label.
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "الملاحة", color = OperatorBlue, fontSize = 12.sp)
  }
}
