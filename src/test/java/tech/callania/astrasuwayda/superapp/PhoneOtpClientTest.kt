/*
 * Registers a new phone number through PhoneOtpClient from start to finish. A request sends a
 * code, which the test reads back from the log named by the standin.log property. A wrong code is
 * refused and the right one yields tokens. After that, both the spent code and the taken number
 * are refused.
 */
package tech.callania.astrasuwayda.superapp

import android.app.Application
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

/** WhatsApp phone codes against the stand-in, which writes the code it issues to its log. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoneOtpClientTest {
    init {
        StandInServer.start()
    }

    @Test
    fun registerByPhoneCode() = runBlocking {
        assertTrue(PhoneOtpClient.available())
        // local is 09 followed by eight random digits; phone drops the leading 0 and adds +963, so
        // 0912345678 becomes +963912345678, the form that the log line uses.
        val local = "09" + Random.nextInt(10_000_000, 99_999_999)
        val phone = "+963" + local.drop(1)
        assertEquals(PhoneOtpOutcome.Error("أدخل الاسم الكامل"), PhoneOtpClient.request(local, " ", register = true))
        val sent = PhoneOtpClient.request(local, "كنان", register = true) as PhoneOtpOutcome.Sent
        assertEquals(300, sent.expiresIn)
        val code = File(System.getProperty("standin.log")!!).readLines().last { it.startsWith("phone code for $phone: ") }.substringAfterLast(' ')

        // The wrong code is picked so that it differs from the real one, whatever that is.
        val wrong = PhoneOtpClient.verify(sent.challengeId, if (code == "000000") "111111" else "000000")
        assertEquals(PhoneOtpOutcome.Error("رمز غير صحيح أو منتهي الصلاحية (HTTP 400)"), wrong)
        val verified = PhoneOtpClient.verify(sent.challengeId, code) as PhoneOtpOutcome.Verified
        assertTrue(verified.accessToken.isNotBlank() && !verified.refreshToken.isNullOrBlank())
        // The code is spent, and the number is now taken.
        assertTrue(PhoneOtpClient.verify(sent.challengeId, code) is PhoneOtpOutcome.Error)
        assertTrue(PhoneOtpClient.request(phone, "كنان", register = true) is PhoneOtpOutcome.Error)
    }
}
