// Stand-in for the app's servers: the accounts, their e-mail codes and their tokens, in memory. Every part
// of the stand-in that needs to know who calls asks [Accounts.byBearer].
package standin

import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class Account(
    val id: String,
    val email: String,
    var fullName: String,
    val password: String,
) {
    var emailVerified = false
    var pendingCode: String? = null
    /** Whatever else a part of the stand-in keeps about this account (phone, roles, mobility status, …). */
    val profile = JsonObject()
}

object Accounts {
    private val byEmail = ConcurrentHashMap<String, Account>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    /** Creates an unverified account and issues its e-mail code (written to the log); null if the e-mail is taken. */
    fun register(email: String, fullName: String, password: String): Account? {
        val key = email.trim().lowercase()
        val account = Account(UUID.randomUUID().toString(), key, fullName.trim(), password)
        if (byEmail.putIfAbsent(key, account) != null) return null
        issueCode(account)
        return account
    }

    fun issueCode(account: Account) {
        account.pendingCode = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        StandInServer.log("e-mail code for ${account.email}: ${account.pendingCode}")
    }

    fun find(email: String): Account? = byEmail[email.trim().lowercase()]

    fun verify(email: String, code: String): Boolean {
        val account = find(email) ?: return false
        if (account.pendingCode == null || account.pendingCode != code.trim()) return false
        account.emailVerified = true
        account.pendingCode = null
        return true
    }

    /** The (access, refresh) pair for a verified account whose password matches, else null. */
    fun login(email: String, password: String): Pair<String, String>? {
        val account = find(email)?.takeIf { it.password == password && it.emailVerified } ?: return null
        return issueTokens(account)
    }

    fun issueTokens(account: Account): Pair<String, String> {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = account.email
        refreshTokens[refresh] = account.email
        return access to refresh
    }

    /** A new pair for a known refresh token (the old one is spent), else null. */
    fun refresh(refreshToken: String): Pair<String, String>? {
        val email = refreshTokens.remove(refreshToken) ?: return null
        return issueTokens(byEmail.getValue(email))
    }

    fun logout(refreshToken: String) {
        refreshTokens.remove(refreshToken)
    }

    /** Ends every access token of an account's sessions, as an expiry would. */
    fun expireAccess(account: Account) {
        accessTokens.entries.removeIf { it.value == account.email }
    }

    fun byToken(accessToken: String?): Account? = accessToken?.let { accessTokens[it] }?.let { byEmail[it] }

    fun byBearer(call: Call): Account? = byToken(call.bearer)

    fun all(): Collection<Account> = byEmail.values
}
