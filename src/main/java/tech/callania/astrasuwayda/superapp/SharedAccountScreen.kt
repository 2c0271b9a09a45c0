/*
 * Shows one account screen that holds either the signed-in identity or a login and registration
 * form, chosen from the auth and emailRegistration flows collected from R9ViewModel.
 * SharedAccountScreen owns the form state as MutableState holders and passes them down to
 * authPanel, which reads and writes them directly. The private action functions at the bottom
 * change the same holders and then call the view model. The registration stage is read from the
 * view model's email state, so the screen only moves between stages by calling the model. Tab,
 * name and email survive recreation; password, code and the local error do not.
 */
package tech.callania.astrasuwayda.superapp

import android.util.Patterns
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.callania.astrasuwayda.r9.R90JEmailStage
import tech.callania.astrasuwayda.r9.R90JEmailState
import tech.callania.astrasuwayda.r9.R9AuthState
import tech.callania.astrasuwayda.r9.R9Identity
import tech.callania.astrasuwayda.r9.R9ViewModel

/** Shared account screen: e-mail login, e-mail registration with code verification, and the signed-in identity. */
@Composable
fun SharedAccountScreen(viewModel: R9ViewModel, isArabic: Boolean, firstTab:String, returnLabel:String, onBack: () -> Unit) {
    // The system back gesture goes to the same onBack as the toolbar arrow, so back leaves the
    // whole screen instead of switching from the register tab to the login tab.
    BackHandler(onBack = onBack)
    // The tab state is keyed on firstTab, so a new firstTab from the caller resets it. Any value
    // other than "register" maps to "login", so "signup" opens the login tab.
    val auth by viewModel.auth.collectAsStateWithLifecycle(); val emailReg by viewModel.emailRegistration.collectAsStateWithLifecycle(); val tab = rememberSaveable(firstTab){mutableStateOf(if(firstTab=="register")"register" else "login")}
    // Password and code use remember rather than rememberSaveable, so they are empty again after
    // an activity recreation while name and email come back. localError holds only messages made
    // by this screen, apart from the view model's own errors.
    val name = rememberSaveable { mutableStateOf("") }; val email = rememberSaveable { mutableStateOf("") }; val password = remember { mutableStateOf("") }; val code = remember { mutableStateOf("") }; val localError = remember { mutableStateOf<String?>(null) }


    // The whole body scrolls, so the longer registration form can still be reached on short
    // screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF3F7FD))
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Surface(color = Color(0xFF0756A9)) {

            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .padding(horizontal = 9.dp),
                horizontalArrangement = Arrangement.Start
            ) {

                // The auto-mirrored arrow flips with layout direction, but tapping it only calls
                // onBack.
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.AutoMirrored.Rounded.ArrowForward,
                        null,
                        tint = Color.White
                    )
                }

                // The title uses the same identity test as the panel choice below, so both change
                // in the same recomposition.
                Text(
                    if (auth.identity == null) "حساب CallaNia" else "حسابي",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Whether auth.identity is non-null decides the panel; the form appears whenever the
            // view model reports no identity.
            if (auth.identity != null) {
                AstraWhitePanel(Modifier.fillMaxWidth()) { identityPanel(onBack, viewModel, auth.identity) }
            } else {
                // The holders are passed as MutableState rather than values, so edits in authPanel
                // write back into the screen's remembered state and stay across tab switches.
                AstraWhitePanel(Modifier.fillMaxWidth()) { authPanel(name, email, viewModel, emailReg, tab, password, localError, code, auth) }
            }
        }
    }
}

/**
 * identity is nullable in the signature; orEmpty below shows an empty name instead of failing if
 * it is null.
 */
@Composable private fun identityPanel(onBack: () -> Unit, model: R9ViewModel, identity: R9Identity?) {

    Column(
        modifier = Modifier.padding(19.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Icon(
            Icons.Rounded.VerifiedUser,
            null,
            tint = Color(0xFF058B76),
            modifier = Modifier.size(35.dp)
        )

        Text(
            identity?.name.orEmpty(),
            color = AstraNavy,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold
        )

        Text(
            "حساب موحّد لخدمات AstraGo وAstraDelivery وAstraSuwayda",
            color = AstraMuted,
            fontSize = 12.sp
        )

        AstraAction("العودة إلى الخدمات", onBack, Modifier.fillMaxWidth())

        // The panel does not change here itself; it switches only when the auth flow reports a
        // state without an identity.
        TextButton(onClick = { model.logout() }) {
            Text("تسجيل الخروج", color = Color(0xffb45309))
        }
    }
}

/**
 * tab is compared only to "login" and "register". The header text tests for "login", while the
 * form branch tests for "register".
 */
@Composable private fun authPanel(name: MutableState<String>, email: MutableState<String>, model: R9ViewModel, emailReg: R90JEmailState, tab: MutableState<String>, password: MutableState<String>, localError: MutableState<String?>, code: MutableState<String>, auth: R9AuthState) {

    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start
    ) {

        Text(
            if (tab.value == "login") "مرحباً بعودتك" else "إنشاء حساب CallaNia",
            color = AstraNavy,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold
        )

        Text(
            if (tab.value == "login") "سجّل الدخول ببريدك الإلكتروني وكلمة المرور. حساب واحد لجميع خدماتنا." else "أنشئ حساباً واحداً لاستعمال جميع الخدمات.",
            color = AstraMuted,
            fontSize = 12.sp,
            lineHeight = 19.sp
        )

if (tab.value == "register") {
// The stage comes from the view model's state, so after registerAction or verifyEmailAction the
// form changes only when a new stage is emitted.
when(emailReg.stage){
    R90JEmailStage.ENTRY -> {
        OutlinedTextField(
            name.value,
            {
                // Input over 100 characters is cut off, not rejected, so a long paste keeps its
                // first 100 characters.
                name.value=it.take(100)
            },
            Modifier.fillMaxWidth(),
            label={Text("الاسم الكامل")},
            singleLine=true,
            shape=RoundedCornerShape(14.dp)
        )

        OutlinedTextField(
            email.value,
            {
                // The cap of 254 characters applies in both tabs, so the email typed here stays
                // within the same limit after switching to login.
                email.value=it.take(254)
            },
            Modifier.fillMaxWidth(),
            label={Text("البريد الإلكتروني")},
            leadingIcon={Icon(Icons.Rounded.Email,null)},
            keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Email),
            singleLine=true,
            shape=RoundedCornerShape(14.dp)
        )

        OutlinedTextField(
            password.value,
            {
                // The password is capped at 128 characters and is never trimmed.
                password.value=it.take(128)
            },
            Modifier.fillMaxWidth(),
            label={Text("كلمة المرور")},
            leadingIcon={Icon(Icons.Rounded.Lock,null)},
            visualTransformation=PasswordVisualTransformation(),
            singleLine=true,
            shape=RoundedCornerShape(14.dp)
        )
        // The button is enabled only when nothing is busy, the trimmed name has at least 2
        // characters, the trimmed email matches Patterns.EMAIL_ADDRESS and the password has at
        // least 8 characters. For example, a name of " A " trims to length 1, so the button stays
        // disabled.
        AstraAction(text=if(emailReg.busy)"جارٍ إنشاء الحساب..." else "إنشاء الحساب وإرسال رمز البريد",onClick={registerAction(model,localError,name,email,password)},modifier=Modifier.fillMaxWidth(),enabled=!emailReg.busy&&name.value.trim().length>=2&&android.util.Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches()&&password.value.length>=8)
        // Lets the user jump straight to code entry for the typed email; verifyEmailAction checks
        // the address first.
        TextButton(onClick={verifyEmailAction(model,email,localError)},modifier=Modifier.fillMaxWidth()){Text("لدي كود بريد جاهز وأريد إكمال التحقق",color=AstraBlue,fontWeight=FontWeight.Bold)}
        Text("تُنشئ حساب عميل عادي. حسابات السائقين ومندوبي التوصيل يضيفها ويعتمدها فريق CallaNia فقط.",color=AstraMuted,fontSize=11.sp,lineHeight=18.sp)
    }
    R90JEmailStage.CODE -> {
        Text("أدخل رمز التحقق المرسل إلى: ${emailReg.email}",color=AstraNavy,fontSize=13.sp,lineHeight=20.sp)
        // An edit is dropped whole unless it has at most 6 characters and all of them are digits.
        // Pasting "12a456" or "1234567" leaves the previous value unchanged.
        OutlinedTextField(code.value,{if(it.length<=6&&it.all(Char::isDigit))code.value=it},Modifier.fillMaxWidth(),label={Text("رمز التحقق")},keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.NumberPassword),singleLine=true,shape=RoundedCornerShape(14.dp))
        // Submission needs exactly 6 digits, which the filter above makes the only full length
        // possible.
        AstraAction(text=if(emailReg.busy)"جارٍ التحقق..." else "تأكيد البريد وتفعيل الحساب",onClick={model.verifyEmailCode(code.value)},modifier=Modifier.fillMaxWidth(),enabled=!emailReg.busy&&code.value.length==6)
        // Both the resend and change-email buttons are disabled while busy, so they cannot start a
        // request while one is running.
        TextButton(onClick={model.resendEmailCode()},modifier=Modifier.fillMaxWidth(),enabled=!emailReg.busy){Text("إرسال رمز جديد",color=AstraBlue,fontWeight=FontWeight.Bold)}
        TextButton(onClick={model.resetEmailRegistration()},modifier=Modifier.fillMaxWidth(),enabled=!emailReg.busy){Text("تغيير البريد الإلكتروني",color=AstraMuted,fontWeight=FontWeight.Bold)}
    }
    R90JEmailStage.VERIFIED -> {
        Text("تم تأكيد البريد الإلكتروني بنجاح وأصبح حسابك جاهزاً.",color=Color(0xFF058B76),fontSize=14.sp,lineHeight=22.sp)
        // Copies the address the view model verified into the login email field and clears the
        // password. switchTab then also clears the code and the local error; the name is kept.
        AstraAction(text="تسجيل الدخول الآن",onClick={val addr=emailReg.email;email.value=addr;password.value="";switchTab(tab,localError,code,"login")},modifier=Modifier.fillMaxWidth())
    }
}
// The notice, the view-model error and the local error are shown in that order below every
// registration stage, so more than one can appear at once.
emailReg.notice?.let { Text(it,color=Color(0xFF13654D),fontSize=12.sp) }
emailReg.error?.let { Text(it,color=Color(0xFF9F3C2D),fontSize=12.sp) }
localError.value?.let { Text(it,color=Color(0xFF9F3C2D),fontSize=12.sp) }
} else {

            OutlinedTextField(
                email.value,
                {
                    email.value = it.take(254)
                },
                Modifier.fillMaxWidth(),
                label = { Text("البريد الإلكتروني") },
                leadingIcon = { Icon(Icons.Rounded.Email, null) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )

            OutlinedTextField(
                password.value,
                {
                    password.value = it.take(128)
                },
                Modifier.fillMaxWidth(),
                label = { Text("كلمة المرور") },
                leadingIcon = { Icon(Icons.Rounded.Lock, null) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            // Login needs only non-blank fields and no load in progress; unlike registration,
            // there is no format or length check here.
            AstraAction("تسجيل الدخول",{loginAction(model,email,password)},Modifier.fillMaxWidth(),!auth.loading&&email.value.isNotBlank()&&password.value.isNotBlank())
            auth.error?.let {
                Text(it,color=Color(0xFFB03835),fontSize=12.sp)
            }
            // When the email is valid, this starts verification for it and moves to the register
            // tab, which then shows whatever stage the view model reports.
            TextButton({registerNavigationAction(model,email,tab,localError,code)},Modifier.fillMaxWidth()){
                Text("إكمال التحقق من البريد الإلكتروني",color=AstraBlue,fontWeight=FontWeight.Bold)
            }
            localError.value?.let {
                Text(it,color=Color(0xFF9F3C2D),fontSize=12.sp)
            }
        }
        HorizontalDivider(color = Color(0xFFE1EAF5))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (tab.value == "login") "ليس لديك حساب؟" else "لديك حساب بالفعل؟",
                color = AstraMuted,
                fontSize = 13.sp
            )
            // Toggles between the two tab values through switchTab, so the local error and code
            // are cleared on every switch.
            TextButton({switchTab(tab,localError,code,if(tab.value=="login")"register" else "login")}){Text(if(tab.value=="login")"إنشاء حساب" else "تسجيل الدخول",color=AstraBlue,fontWeight=FontWeight.Bold)}
        }
    }
}
/**
 * Resets only the tab-specific leftovers (message and partial code); name, email and password are
 * kept so typed text carries across tabs.
 */
private fun switchTab(tab:MutableState<String>,localError:MutableState<String?>,code:MutableState<String>,value:String){tab.value=value;localError.value=null;code.value=""}
/**
 * Clears the local message before the request, so only the view model's error or notice can
 * describe its outcome.
 */
private fun registerAction(model:R9ViewModel,localError:MutableState<String?>,name:MutableState<String>,email:MutableState<String>,password:MutableState<String>){localError.value=null;model.registerWithEmail(name.value,email.value,password.value)}
/**
 * Only a matching trimmed address reaches beginEmailVerification; otherwise a local error is set
 * and the view model is not called.
 */
private fun verifyEmailAction(model:R9ViewModel,email:MutableState<String>,localError:MutableState<String?>){if(android.util.Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches()){localError.value=null;model.beginEmailVerification(email.value)}else{localError.value="أدخل بريداً إلكترونياً صحيحاً أولاً"}}
/**
 * The email is trimmed before login, but the password is sent exactly as typed.
 */
private fun loginAction(model:R9ViewModel,email:MutableState<String>,password:MutableState<String>){model.login(email.value.trim(),password.value)}
/**
 * On an invalid address the user stays on the login tab with a local error, and no verification is
 * started.
 */
private fun registerNavigationAction(model:R9ViewModel,email:MutableState<String>,tab:MutableState<String>,localError:MutableState<String?>,code:MutableState<String>){if(android.util.Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches()){model.beginEmailVerification(email.value);switchTab(tab,localError,code,"register")}else{localError.value="أدخل بريدك الإلكتروني ثم اختر إكمال التحقق"}}
