/*
 * Two Compose screens drive an R11SafetyClient. R11SafetyScreen loads per-account capabilities and
 * an unconfirmed-request flag, then shows a report form. A confirmation dialog sends the form
 * through activateAndSubmit, and the returned incident id starts a lifecycle-bound loop that polls
 * ownStatus. A failed submit is mapped to a message and can set the unconfirmed flag, which
 * freezes the form and turns the send button into a resend of the same request.
 * R11DeviceSettingsScreen shows the client's registrationState only when it belongs to the current
 * account, and lets the user grant or revoke telemetry consent, which triggers registration.
 */
package tech.callania.astrasuwayda.superapp.safety

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The screen re-reads an open incident's status every 5 s, the interval pollIncidentStatus uses.
private object IncidentPolling { const val INTERVAL_MS = 5_000L }

/**
 * State keyed by accountId (error, incidentId) resets when the account changes. incidentId uses
 * rememberSaveable, so it survives configuration changes. incidentStatus is keyed to incidentId as
 * well, so each new incident starts with a null status and shows the fallback label until the
 * first poll returns.
 */
@Composable fun R11SafetyScreen(client: R11SafetyClient, accountId: String?, onBack: () -> Unit) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    var capability by remember { mutableStateOf(R11Capability(false,false)) }; var checking by remember { mutableStateOf(true) }
    var type by remember { mutableStateOf("OTHER") }; var description by remember { mutableStateOf("") }; var shareLocation by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }; var sending by remember { mutableStateOf(false) }; var error by remember(accountId){ mutableStateOf<String?>(null)}
    var incidentId by rememberSaveable(accountId){mutableStateOf<String?>(null)}; var incidentStatus by remember(incidentId,accountId){mutableStateOf<String?>(null)}; var warning by remember{mutableStateOf<String?>(null)}; var discard by remember{mutableStateOf(false)}; var unconfirmed by remember{mutableStateOf(false)}
    val lifecycleOwner = LocalLifecycleOwner.current
    // Only sets a warning when every requested permission is denied, so a coarse-only grant counts
    // as enough. shareLocation keeps whatever value the user chose.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.none { it }) warning = "لم يُسمح بالموقع. يمكنك تقديم البلاغ دون موقع؛ لا تفترض أن الموقع أُرسل."
    }

    // Restarts whenever the account, incident or lifecycle object changes, and does nothing until
    // both accountId and incidentId are set. repeatOnLifecycle cancels the loop below STARTED and
    // reruns it from the top on return, so a finished incident is fetched once more after each
    // resume.
    LaunchedEffect(accountId, incidentId, lifecycleOwner.lifecycle) {
        val id = incidentId
        if (accountId != null && id != null) lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                while (true) {
                    val current = client.ownStatus(id)
                    incidentStatus = current
                    // Status matching is case-insensitive here. Only OPEN, ACKNOWLEDGED and
                    // RESPONDING keep polling; any other status ends the loop until the block
                    // restarts.
                    if (current.equals("OPEN", true) || current.equals("ACKNOWLEDGED", true) || current.equals("RESPONDING", true)) delay(IncidentPolling.INTERVAL_MS) else break
                }
            } catch (e: CancellationException) {
                // Rethrowing lets repeatOnLifecycle and effect restarts cancel the loop. Without
                // it the Throwable branch would catch the cancellation and clear the status on
                // every stop.
                throw e
            } catch (_: Throwable) {
                // Any other failure ends polling and leaves a null status, which the label maps to
                // the "cannot confirm" text.
                incidentStatus = null
            }
        }
    }

    // capabilities() runs even when signed out, but the unconfirmed check needs an account. If
    // hasUnconfirmed throws, unconfirmed is forced to true, blocking a new request until it is
    // resolved. checking stays true, and the spinner shows, until both calls finish.
    LaunchedEffect(accountId) { checking=true; capability=client.capabilities(); if(accountId!=null) try{unconfirmed=client.hasUnconfirmed(accountId)}catch(_:Throwable){unconfirmed=true;warning="تعذر قراءة طلب سابق غير مؤكد؛ لا يمكن إنشاء طلب جديد حتى تُحل المشكلة."}; checking=false }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(14.dp),verticalArrangement=Arrangement.spacedBy(9.dp)){
        Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.CenterVertically){TextButton(onClick=onBack){Text("رجوع")};Text("السلامة والمساعدة",fontSize=23.sp,fontWeight=FontWeight.Bold)}
        Surface(shape=MaterialTheme.shapes.large,color=Color(0xFFFFF0EE)){Column(Modifier.fillMaxWidth().padding(12.dp),verticalArrangement=Arrangement.spacedBy(5.dp)){Icon(Icons.Rounded.WarningAmber,null,tint=Color(0xFFB42318));Text("في خطر مباشر؟ اتصل فوراً بخدمات الطوارئ المحلية.",color=Color(0xFF852A22),fontWeight=FontWeight.Bold);Text("بلاغ Nordvale لا يستدعي الشرطة أو الإسعاف تلقائياً ولا يضمن استجابة فورية.",fontSize=12.sp);OutlinedButton(onClick={runCatching{context.startActivity(Intent(Intent.ACTION_DIAL))}},modifier=Modifier.fillMaxWidth()){Text("اتصال بالطوارئ")}}}
        // Branch order: the signed-out notice, then the spinner while checking, then the
        // unavailable panel when SOS is disabled, and only otherwise the form.
        if(accountId==null) Text("سجّل الدخول لإرسال بلاغ إلى مركز عمليات Nordvale. الاتصال الهاتفي متاح دون حساب.") else if(checking) CircularProgressIndicator() else if(!capability.sosEnabled){
            Surface(shape=MaterialTheme.shapes.large,color=Color(0xFFF3F5F8)){Text("خدمة SOS غير متاحة حالياً. استخدم الاتصال الهاتفي المباشر.",Modifier.padding(12.dp))}
            // A failed retry falls back to a capability with both flags false, so the unavailable
            // panel stays.
            OutlinedButton(onClick={scope.launch{capability=runCatching{client.capabilities()}.getOrDefault(R11Capability(false,false))}}){Text("إعادة المحاولة")}
        } else {
            if(capability.testOnly) Text("تمرين اختباري فقط — ليس خدمة طوارئ مفعّلة للعامة",color=Color(0xFFB42318),fontWeight=FontWeight.Bold)
            Text("طلب مساعدة إلى مركز عمليات Nordvale",fontSize=18.sp,fontWeight=FontWeight.Bold)
            Text("اختر نوع البلاغ. لا يتم إرسال أي موقع إلا بإذن منك لهذا الطلب.",fontSize=13.sp)
            // chunked(3) splits the five options into rows of 3 and 2. Because of weight(1f), each
            // chip in the second row takes half the width. The key is what gets submitted as type,
            // while the label is only shown. Inputs lock while sending or unconfirmed, so a
            // pending request keeps its values.
            listOf("MEDICAL" to "حالة طبية","THREAT" to "تهديد","ACCIDENT" to "حادث","BREAKDOWN" to "عطل مركبة","OTHER" to "مساعدة أخرى").chunked(3).forEach { row -> Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(5.dp),verticalAlignment=Alignment.Top){ row.forEach{(k,l)-> FilterChip(selected=type==k,onClick={type=k},label={Text(l,fontSize=12.sp)},modifier=Modifier.weight(1f),enabled=!sending && !unconfirmed) } } }
            // Input longer than 350 characters, typed or pasted, is cut to its first 350.
            OutlinedTextField(description,{description=it.take(350)},Modifier.fillMaxWidth(),enabled=!sending && !unconfirmed,label={Text("وصف الحالة")},maxLines=4,minLines=2)
            // Permission is requested only when the box is being checked and neither fine nor
            // coarse location is granted. Unchecking never prompts.
            Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){Checkbox(shareLocation,{shareLocation=it;if(it&&ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)permission.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION))},enabled=!sending && !unconfirmed);Text("أوافق على مشاركة موقعي لهذا البلاغ فقط",fontSize=13.sp)}
            // The discard button only opens the confirmation dialog. The actual removal happens in
            // the dialog's confirm action.
            if(unconfirmed){Text("يوجد طلب إرسال لم يؤكد الخادم استلامه. أعد المحاولة بنفس رقم الحدث؛ قد يكون وصل بالفعل.",color=Color(0xFF9F4823));OutlinedButton({discard=true},enabled=!sending){Text("حذف الطلب غير المؤكد")}}
            // Unlike the form inputs, this stays enabled while unconfirmed, because it is how the
            // pending request is resent. Either way it only opens the dialog.
            Button({confirm=true},Modifier.fillMaxWidth(),enabled=!sending,colors=ButtonDefaults.buttonColors(containerColor=Color(0xFFB42318))){Text(if(unconfirmed)"إعادة إرسال الطلب نفسه" else if(capability.testOnly)"إرسال بلاغ اختباري" else "إرسال SOS إلى Nordvale")}
        }
        // These messages sit outside the accountId branch, so a warning is shown in every state,
        // including signed out.
        warning?.let{Text(it,color=Color(0xFF9F4823))}; error?.let{Text(it,color=Color(0xFF175B37),fontWeight=FontWeight.Bold)}
        // The label matches exact uppercase status strings. A null status, whether before the
        // first poll or after a failed one, and any unlisted value both fall to the final text.
        incidentId?.let{val statusLabel=when(incidentStatus){"OPEN"->"استلم النظام البلاغ — بانتظار تأكيد الموظف";"ACKNOWLEDGED"->"أكد موظف المركز استلام البلاغ";"RESPONDING"->"المركز يتابع البلاغ";"RESOLVED"->"أغلق المركز البلاغ بعد تسجيل نتيجة المتابعة";"FALSE_ALARM"->"سجل المركز البلاغ كإنذار غير فعلي";else->"تعذر تأكيد الحالة الحالية — لا تفترض وصول المساعدة"};Text("حالة البلاغ: $statusLabel",fontWeight=FontWeight.Bold);Text("رقم البلاغ: $it",fontSize=12.sp)}
    }
    // Requires confirm, a signed-in account and enabled SOS. Dismissing by tapping outside is
    // ignored while sending, so the dialog cannot close mid-submit.
    if(confirm&&accountId!=null&&capability.sosEnabled) AlertDialog({if(!sending)confirm=false},{Button({
        // sending is set before the coroutine starts, so the confirm button disables on the same
        // frame and a double tap cannot send twice.
        sending=true;warning=null;scope.launch{
            // On success, setting incidentId restarts the polling effect, and the dialog closes
            // only on this path. On failure, confirm stays true and the dialog remains open for
            // another attempt.
            runCatching{client.activateAndSubmit(accountId,type,description,shareLocation,capability.consentVersion)}.onSuccess{incidentId=it;error=null;unconfirmed=false;confirm=false}
            .onFailure{
                Log.e("Nordvale.SOS","Kotlin SOS submit failed",it)
                // For example, an UnknownActivation failure sets unconfirmed without another call.
                // For DeviceRegistrationRequired, the flag follows hasUnconfirmed, and it becomes
                // true if that check itself throws.
                val finalFailure=it as? R11FinalFailure
                // A non-R11FinalFailure casts to null and gets the generic message. A request is
                // marked unconfirmed for the three listed failures, or whenever the client still
                // reports a pending record or cannot read it. In that state the same request is
                // resent rather than a new one.
                unconfirmed=finalFailure is R11FinalFailure.UnknownActivation || finalFailure is R11FinalFailure.SignInRequired || finalFailure is R11FinalFailure.ConsentRequired || runCatching{client.hasUnconfirmed(accountId)}.getOrDefault(true)
                // BackendReused, RequestRejected and any other throwable all share the same
                // generic retry-later message.
                error=when(finalFailure){
                    is R11FinalFailure.SignInRequired->"تحتاج جلسة Nordvale صالحة قبل ربط بلاغ SOS بحسابك."
                    is R11FinalFailure.ConsentRequired->"تحتاج إلى منح موافقة إرسال البلاغات من إعدادات السلامة."
                    is R11FinalFailure.DeviceRegistrationRequired->"نسخة التطبيق غير معتمدة لإرسال البلاغ. حدّث التطبيق أو تواصل مع الدعم."
                    is R11FinalFailure.BackendReused->"تعذر إرسال البلاغ. يرجى المحاولة لاحقاً."
                    is R11FinalFailure.UnknownActivation->"تعذر تأكيد وصول الطلب. إذا كان في خطر، اتصل فوراً بالطوارئ قبل التفكير في استدعاء Nordvale."
                    is R11FinalFailure.EmptyMedia->"البلاغ الصوتي فارغ. يرجى تسجيل الصوت مرة أخرى."
                    is R11FinalFailure.LocationRequired->"لم يتم الحصول على الموقع. يمكنك المحاولة مرة أخرى أو إرسال البلاغ دون موقع."
                    is R11FinalFailure.RequestRejected->"تعذر إرسال البلاغ. يرجى المحاولة لاحقاً."
                    else->"تعذر إرسال البلاغ. يرجى المحاولة لاحقاً."
                }
            }
            // runCatching does not rethrow, so this runs after either outcome and re-enables the
            // controls and dialog buttons.
            sending=false
        }
    },enabled=!sending){Text(if(sending)"جارٍ الاتصال..." else "تأكيد الإرسال")}},dismissButton={TextButton({confirm=false},enabled=!sending){Text("إلغاء")}},title={Text(if(capability.testOnly)"تأكيد تمرين SOS الاختباري" else "تأكيد طلب SOS")},text={Text(if(capability.testOnly)"سيُرسل بلاغ اختباري موسوم إلى الموظفين المصرح لهم. لا تستخدمه لطلب النجدة الحقيقية." else "سيُرسل الطلب إلى نظام Nordvale فقط؛ لا يثبت ذلك اطلاع موظف عليه أو إرسال جهات الطوارئ. الموقع اختياري وقد لا يتوفر. هل تريد المتابعة؟")})
    // discardUnconfirmed is called directly in the click handler, not in a coroutine. On success
    // it clears both the flag and the warning. On an exception the flag stays set and a warning is
    // shown. The dialog closes in both cases.
    if(discard&&accountId!=null)AlertDialog({discard=false},{TextButton({try{client.discardUnconfirmed(accountId);unconfirmed=false;warning=null}catch(_:Exception){warning="تعذر إزالة الطلب غير المؤكد."};discard=false}){Text("حذف")}},dismissButton={TextButton({discard=false}){Text("إلغاء")}},title={Text("حذف الطلب غير المؤكد")},text={Text("لن يُعاد إرسال هذا الطلب.")})
}

/**
 * Consent is read once per account from telemetryConsented. Registration progress comes from the
 * client's shared registrationState flow, collected only while the lifecycle is active.
 */
@Composable fun R11DeviceSettingsScreen(client:R11SafetyClient,accountId:String?,onBack:()->Unit){
    val scope=rememberCoroutineScope()
    val registration by client.registrationState.collectAsStateWithLifecycle()
    var allowed by remember(accountId){mutableStateOf(client.telemetryConsented(accountId))}
    // A state left over from another account is ignored. If registration belongs to account "a"
    // while the screen shows "b", status reads NOT_CHECKED.
    val status=if(registration.accountId==accountId) registration.status else "NOT_CHECKED"
    val message=when(status){
        "CONSENT_OFF"->"المشاركة متوقفة"
        "NOT_CHECKED"->"لم يتم التحقق بعد"
        "PACKAGE_UNSUPPORTED"->"هذه النسخة لا تدعم التسجيل التشغيلي"
        "REGISTERING"->"جارٍ التحقق والتسجيل"
        "REGISTERED"->"أكد الخادم تسجيل نسخة التطبيق"
        "REGISTRY_UNAVAILABLE"->"تعذر تأكيد جاهزية خدمة التسجيل"
        "SESSION_CHANGED"->"تحقق من جلسة تسجيل الدخول وأعد المحاولة"
        "SIGN_IN_REQUIRED"->"تحقق من جلسة تسجيل الدخول وأعد المحاولة"
        "NETWORK_OR_RESPONSE_ERROR"->"تعذر الاتصال أو تأكيد الاستجابة"
        else->"لم يؤكد الخادم التسجيل ($status)"
    }
    // Runs on entry and on account change only when consent was already on. It reads allowed as it
    // was when the effect started.
    LaunchedEffect(accountId){ if(allowed) client.registerIfPermitted(client.capabilities(),accountId) }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(18.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){
        TextButton(onBack){Text("رجوع")};Text("خصوصية التطبيق والدعم",fontSize=22.sp,fontWeight=FontWeight.Bold)
        Text("تسجيل نسخة التطبيق اختياري. يرسل معرّف النسخة وإصدار التطبيق ونظام Android وحالة الإشعارات وآخر اتصال. لا يرسل الموقع الشخصي.")
        if(accountId==null)Text("سجّل الدخول لإدارة المشاركة.") else {
            // Each toggle persists consent immediately, but only turning it on starts
            // registration. Turning it off does not call revokeTelemetry. The switch is disabled
            // when the client does not support device registration.
            Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){Switch(allowed,{allowed=it;client.setTelemetryConsent(accountId,it);if(it)scope.launch{registerDeviceSettings(client,accountId)}},enabled=client.supportsDeviceRegistration());Spacer(Modifier.width(12.dp));Text("السماح بتسجيل نسخة التطبيق")}
            // When consent is off, this fixed text replaces the status message whatever
            // registration reports.
            Text(if(!allowed)"المشاركة متوقفة. قد يبقى سجل الاتصال السابق." else message,fontWeight=FontWeight.Medium)
            // Revoke is offered only while consent is on and no registration is in progress. It
            // does not change allowed on this screen.
            OutlinedButton(onClick={scope.launch{client.revokeTelemetry(accountId)}},modifier=Modifier.fillMaxWidth(),enabled=allowed&&status!="REGISTERING"){Text("سحب الموافقة")}
        }
        Text("إيقاف المشاركة يوقف إرسال التحديثات المستقبلية. لا يؤثر على طلبات الاستغاثة أو استخدام الخدمات.",fontSize=12.sp)
    }
}
