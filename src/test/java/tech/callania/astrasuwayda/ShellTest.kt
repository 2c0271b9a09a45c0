/*
 * Runs the app's main flows end to end: each test class starts StandInServer, launches
 * MainActivity through Ui and checks what reaches the screen, and some also check the
 * AppStartContainer state or the server's records afterwards. The container getter reads the
 * dependencies of the current test's Application, so it is only meaningful once Robolectric has
 * set that Application up. Tests that sign in through the repository start the server themselves
 * before calling launch, because login needs it to answer.
 */
package tech.callania.astrasuwayda

import com.google.gson.JsonObject
import java.io.File
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.Accounts
import standin.CatalogRoutes
import standin.StandInServer
import tech.callania.astrasuwayda.superapp.safety.R11EncryptedPending
import tech.callania.astrasuwayda.superapp.safety.r11AccountId

/*
 * The start and the shell, through MainActivity against the stand-in. One job per class (so one JVM each):
 * a later test's first sync in the same JVM did not always finish.
 */

private val container get() = (RuntimeEnvironment.getApplication() as AstraSuwaydaApp).container

/**
 * The server is started before the activity, so the sync that the launcher waits for can reach it;
 * Ui.start also tears down the activity of an earlier test.
 */
private fun launch(): Ui {
    StandInServer.start()
    return Ui.start()
}

/** The code the stand-in sent (to its log) for [email]. */
private fun emailCode(email: String): String =
    File(System.getProperty("standin.log")!!).readLines().last { "e-mail code for $email:" in it }.takeLast(6)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ShellStartTest {
    @Test
    fun firstStartSyncsTheCatalogAndShowsTheLauncher() {
        val ui = launch().waitFor("AstraGo", 60)
        assertTrue(ui.has("AstraDelivery") && ui.has("AstraSuwayda") && ui.has("دليل الخدمات"))
        // A visible launcher alone does not show that the catalog was stored, so the cache is
        // checked in the repository as well.
        assertTrue(runBlocking { container.catalogRepository.hasUsableCache() })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ShellRetryTest {
    @Test
    fun aRefusedCatalogShowsTheErrorAndRetryBringsTheLauncher() {
        // CatalogRoutes.staleCounts is a shared static flag, and while it is set the first sync
        // must end on the refusal text instead of the launcher.
        CatalogRoutes.staleCounts = true
        try {
            val ui = launch()
            ui.waitFor("تم رفض بيانات الدليل", 60)
            assertFalse(ui.has("AstraGo"))
            // The flag is cleared before Retry, so only the second sync is allowed to succeed.
            CatalogRoutes.staleCounts = false
            ui.click("إعادة المحاولة").waitFor("AstraGo", 60)
        } finally {
            // The flag is reset even when an assertion throws, so a failure here cannot leak the
            // refusal into a later test in the same JVM.
            CatalogRoutes.staleCounts = false
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ShellDrawerTest {
    @Test
    fun theDrawerReachesAboutSafetyPrivacyAndAccount() {
        val ui = launch().waitFor("AstraGo", 60)
        // Each drawer entry is opened from the launcher, and back must return there before the
        // drawer is opened again.
        ui.click("فتح قائمة CallaNia").click("حول CallaNia").waitFor("حول Lumora")
        ui.back().waitFor("AstraGo")
        ui.click("فتح قائمة CallaNia").click("السلامة والمساعدة").waitFor("اتصال بالطوارئ")
        ui.back().waitFor("AstraGo")
        ui.click("فتح قائمة CallaNia").click("خصوصية التطبيق والدعم").waitFor("تسجيل نسخة التطبيق اختياري")
        ui.back().waitFor("AstraGo")
        ui.click("فتح قائمة CallaNia").click("إنشاء حساب جديد").waitFor("إنشاء حساب CallaNia")
        ui.back().waitFor("AstraGo")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ShellExitTest {
    @Test
    fun backOnTheLauncherAsksBeforeLeaving() {
        val ui = launch().waitFor("AstraGo", 60)
        ui.back().waitFor("الخروج من CallaNia؟")
        ui.click("إلغاء")
        // Cancelling must both close the dialog and leave the activity running; only the second
        // back followed by Exit finishes it.
        assertFalse(ui.has("الخروج من CallaNia؟") || ui.activity.isFinishing)
        ui.back().click("خروج")
        assertTrue(ui.activity.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ShellAccountTest {
    @Test
    fun registerVerifyLoginGreetAndLogout() {
        val email = "huda@example.org"
        val ui = launch().waitFor("AstraGo", 60)
        ui.click("فتح قائمة CallaNia").click("إنشاء حساب جديد").waitFor("إنشاء حساب CallaNia")
        // The field indices follow the order of the fields on screen, so reordering the form's
        // fields breaks this line.
        ui.type("هدى", 0).type(email, 1).type("huda-pass-1", 2).click("إنشاء الحساب وإرسال رمز البريد")
        // emailCode takes the last log line for this address, so a resent code beats older ones,
        // and it keeps that line's last six characters.
        ui.waitFor("أدخل رمز التحقق").type(emailCode(email)).click("تأكيد البريد وتفعيل الحساب")
        ui.click("تسجيل الدخول الآن").type("huda-pass-1", 1).click("تسجيل الدخول")
        ui.waitFor("تسجيل الخروج")
        ui.back().waitFor("AstraGo")
        // After signing in, the launcher shows a prompt that has to be answered before the drawer
        // can be used.
        ui.click("السماح")
        ui.click("فتح قائمة CallaNia").waitFor("هدى")
        ui.click("حسابي").click("تسجيل الخروج")
        // After logging out, back must show the signed-out invitation again.
        ui.back().waitFor("سجّل الدخول أو أنشئ حساباً جديداً")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ShellConsentTest {
    @Test
    fun telemetryConsentIsAskedOnceForASignedInUserAndKept() {
        StandInServer.start()
        // The login happens before launch, so the app starts with an account already signed in.
        val identity = runBlocking { container.r9Repository.login("rider@astra.example", "rider-pass-1") }
        val ui = launch().waitFor("دعم التطبيق والخصوصية", 60)
        ui.click("ليس الآن")
        val account = r11AccountId(identity)
        assertTrue(container.r11SafetyClient.telemetryDecisionMade(account))
        // A decision is recorded but it is a refusal; account is non-null here because the
        // decision check above already passed with it.
        assertFalse(container.r11SafetyClient.telemetryConsented(account!!))
        // A second launch in the same test must not ask again, which shows that the decision is
        // kept.
        val again = launch().waitFor("AstraGo", 60)
        assertFalse(again.has("دعم التطبيق والخصوصية"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ShellSosTest {
    @Test
    fun anSosFromTheDrawerIsAnsweredWithItsIncidentNumber() {
        StandInServer.start()
        // Telemetry is refused up front, so the consent prompt that a signed-in start would show
        // does not cover the launcher.
        val accountId = runBlocking { r11AccountId(container.r9Repository.login("rider@astra.example", "rider-pass-1"))!! }
        container.r11SafetyClient.setTelemetryConsent(accountId, false)
        val ui = launch().waitFor("AstraGo", 60)
        ui.click("فتح قائمة CallaNia").click("السلامة والمساعدة").click("حالة طبية").click("إرسال SOS إلى Nordvale")
        ui.click("تأكيد الإرسال").waitFor("رقم البلاغ: ")
        // The expected number is the last key of the account's safety_incidents object, which
        // relies on Gson's JsonObject keeping its keys in insertion order.
        val incident = Accounts.find("rider@astra.example")!!.profile.getAsJsonObject("safety_incidents").keySet().last()
        assertTrue(ui.has("رقم البلاغ: $incident"))
        // The stand-in's staff acknowledge, respond and resolve; the screen follows past the acknowledgement.
        ui.waitFor("حالة البلاغ: أغلق المركز البلاغ بعد تسجيل نتيجة المتابعة", 60)

        // A kept report whose Keystore key the phone has lost can't be read back: resending it reports a failure.
        R11EncryptedPending(RuntimeEnvironment.getApplication()).save(accountId, JsonObject())
        // The pending report is saved first and its key deleted afterwards, so a report exists on
        // disk that can no longer be decrypted.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("astra_r11_pending")
        ui.click("رجوع").click("فتح قائمة CallaNia").click("السلامة والمساعدة").waitFor("تعذر قراءة طلب سابق غير مؤكد")
        ui.click("إعادة إرسال الطلب نفسه").click("تأكيد الإرسال").waitFor("تعذر إرسال البلاغ. يرجى المحاولة لاحقاً.")
    }
}
