package tech.callania.astrasuwayda.r9

import android.content.Context

class R9Repository(context: Context) {
    private val api = R9ApiClient.api
    private val session = R9SessionStore(context)

    suspend fun login(email: String, password: String): R9Identity {
        val response = api.login(LoginBody(email.trim(), password))
        val body = response.requireBody("تعذر تسجيل الدخول")
        val access = body.stringAny("access_token", "accessToken", "token")
            ?: throw R9HttpException(500, "لم يرجع الخادم رمز دخول صالحاً")
        val refresh = body.stringAny("refresh_token", "refreshToken")
        session.saveTokens(access, refresh)
        return me(false) ?: throw R9HttpException(401, "تعذر التحقق من الحساب")
    }

    suspend fun loginWithVerifiedTokens(access: String, refresh: String?): R9Identity {
        require(access.isNotBlank())
        session.saveTokens(access, refresh)
        return try {
            me(false) ?: throw R9HttpException(401, "تعذّر التحقق من جلسة الهاتف")
        } catch (error: Throwable) {
            // Tokens are saved before verification, so any failure wipes them instead of leaving
            // them stored.
            session.clear()
            throw error
        }
    }

    suspend fun restoreSession(): R9Identity? {
        if (session.getAccessToken().isNullOrBlank() && session.getRefreshToken().isNullOrBlank()) return null
        return try {
            me(false)
        } catch (_: Throwable) {
            // Any failure of the plain check gets one forced-refresh retry. If that also throws,
            // stored tokens are cleared.
            try {
                me(true)
            } catch (_: Throwable) {
                session.clear()
                null
            }
        }
    }

    suspend fun me(forceRefresh: Boolean = false): R9Identity? {
        if (forceRefresh || session.getAccessToken().isNullOrBlank()) refreshAccessToken()
        val token = session.getAccessToken() ?: return null
        var response = api.me("Bearer $token")
        // Only one refresh-and-retry per call. A second 401 reaches the null return below.
        if (response.code() == 401 && session.getRefreshToken() != null) {
            refreshAccessToken()
            val renewed = session.getAccessToken() ?: return null
            response = api.me("Bearer $renewed")
        }
        // Rejected credentials return null rather than throwing.
        if (response.code() == 401 || response.code() == 403) return null
        val body = response.requireBody("تعذر تحميل الحساب")
        // Falls back to email, then a fixed label, so the name is never null.
        val name = body.stringAny("name", "display_name", "displayName", "full_name", "fullName")
            ?: body.stringAny("email")
            ?: "مستخدم AstraSuwayda"
        val email = body.stringAny("email")
        session.saveIdentity(name, email)
        return R9Identity(name, email, body)
    }

    suspend fun logout() {
        val refresh = session.getRefreshToken()
        // Server logout errors are ignored. The local session is cleared regardless.
        if (!refresh.isNullOrBlank()) runCatching { api.logout(RefreshBody(refresh)) }
        session.clear()
    }

}
