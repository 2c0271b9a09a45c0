package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable content (labels, icons, button texts) used by the account screen.
internal object ComposableSingletonsSharedAccountScreenKt {
    /**
     * The back arrow keeps a spoken description. The field icons below pass null because their
     * field's label text already names them, so screen readers skip them.
     */
    val `lambda$1023826422`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "العودة", tint = Color.White)
    }

    /**
     * The RowScope receiver lets these lambdas fill Material button content slots, which lay out
     * their children in a row.
     */
    val `lambda$1573295163`: @Composable RowScope.() -> Unit = {
        Text("تسجيل الخروج")
    }

    val `lambda$379856276`: @Composable () -> Unit = {
        Text("الاسم الكامل")
    }

    val `lambda$_811201411`: @Composable () -> Unit = {
        Text("البريد الإلكتروني")
    }

    val `lambda$944533503`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Email, null, tint = AstraBlue)
    }

    /**
     * The 8-character minimum appears only in this label text. Nothing in this object checks the
     * entered value.
     */
    val `lambda$_404173924`: @Composable () -> Unit = {
        Text("كلمة المرور (8 أحرف على الأقل)")
    }

    val `lambda$1351560990`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Lock, null, tint = AstraBlue)
    }

    val `lambda$63767697`: @Composable RowScope.() -> Unit = {
        Text("لدي حساب بانتظار التحقق ورمز عبر البريد", color = AstraBlue)
    }

    val `lambda$_601364725`: @Composable () -> Unit = {
        Text("رمز البريد الإلكتروني (6 أرقام)")
    }

    val `lambda$580188872`: @Composable RowScope.() -> Unit = {
        Text("إعادة إرسال الرمز", color = AstraBlue)
    }

    val `lambda$_1144860623`: @Composable RowScope.() -> Unit = {
        Text("العودة إلى بيانات التسجيل", color = AstraBlue)
    }

    /**
     * This duplicates the labels and icons above as separate instances, so each form keeps its
     * own.
     */
    val `lambda$1220676835`: @Composable () -> Unit = {
        Text("البريد الإلكتروني")
    }

    val `lambda$760460389`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Email, null, tint = AstraBlue)
    }

    val `lambda$_981053556`: @Composable () -> Unit = {
        Text("كلمة المرور")
    }

    val `lambda$_867426674`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Lock, null, tint = AstraBlue)
    }

    val `lambda$_507495776`: @Composable RowScope.() -> Unit = {
        Text("حسابي بانتظار تأكيد البريد الإلكتروني", color = AstraBlue)
    }
}
