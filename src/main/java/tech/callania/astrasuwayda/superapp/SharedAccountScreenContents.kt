/*
 * Holds the account screen's fixed Arabic labels, field icons and button contents as composable
 * lambdas, each stored once in a val, so the same instance can be passed into Compose slot
 * parameters. Lambdas with a RowScope receiver fit row-based button content slots, while the plain
 * ones fit label and icon slots.
 */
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
internal object SharedAccountScreenContents {
    /**
     * The back icon is the only one with a content description, so screen readers announce it; the
     * white tint is fixed here.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "العودة", tint = Color.White)
    }

    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons, so this can be
     * passed straight to one.
     */
    val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("تسجيل الخروج")
    }

    val fullNameLabel: @Composable () -> Unit = {
        Text("الاسم الكامل")
    }

    val emailLabel: @Composable () -> Unit = {
        Text("البريد الإلكتروني")
    }

    /**
     * A null description marks the icon as decorative; the field's label carries its meaning.
     */
    val emailIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Email, null, tint = AstraBlue)
    }

    /**
     * The eight-character minimum shown in this text is not enforced here.
     */
    val newPasswordLabel: @Composable () -> Unit = {
        Text("كلمة المرور (8 أحرف على الأقل)")
    }

    val passwordIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Lock, null, tint = AstraBlue)
    }

    val pendingVerificationLabel: @Composable RowScope.() -> Unit = {
        Text("لدي حساب بانتظار التحقق ورمز عبر البريد", color = AstraBlue)
    }

    /**
     * The six-digit length is only stated in the text, not checked.
     */
    val emailCodeLabel: @Composable () -> Unit = {
        Text("رمز البريد الإلكتروني (6 أرقام)")
    }

    val resendCodeLabel: @Composable RowScope.() -> Unit = {
        Text("إعادة إرسال الرمز", color = AstraBlue)
    }

    val backToRegistrationLabel: @Composable RowScope.() -> Unit = {
        Text("العودة إلى بيانات التسجيل", color = AstraBlue)
    }

    val loginEmailLabel: @Composable () -> Unit = {
        Text("البريد الإلكتروني")
    }

    /**
     * Same icon as emailIcon, kept as its own value for the login fields.
     */
    val loginEmailIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Email, null, tint = AstraBlue)
    }

    val loginPasswordLabel: @Composable () -> Unit = {
        Text("كلمة المرور")
    }

    val loginPasswordIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Lock, null, tint = AstraBlue)
    }

    val awaitingConfirmationLabel: @Composable RowScope.() -> Unit = {
        Text("حسابي بانتظار تأكيد البريد الإلكتروني", color = AstraBlue)
    }
}
