/*
 * Holds the screen state for home, search, assistant chat, email sign-up, sign-in, pharmacy duty
 * and entity detail as separate state flows, each rebuilt by a public action that launches a
 * coroutine in viewModelScope, calls the repository and writes a new state. Failures become Arabic
 * text through arabic() or r90jEmailArabic(). The assistant also keeps private context fields
 * (previous query, results, service, domain and shown keys) that each turn sends to the repository
 * and then updates. Construction starts the home load, the duty load and the session restore at
 * once.
 */
package tech.callania.astrasuwayda.r9

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.util.Patterns
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tech.callania.astrasuwayda.AstraSuwaydaApp

class R9ViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws if the Application is not an AstraSuwaydaApp, so the view model can only be
     * built under that application class.
     */
    internal val repository = (application as AstraSuwaydaApp).container.r9Repository
    internal val offerStore = R14OfferNotificationStore(application)
    /**
     * Each refreshHome call takes the next number, and that number is passed with the loaded data
     * to refreshHomeExtras.
     */
    internal var homeRevision = 0L
    /**
     * Seeded from the store when the view model is built, then replaced only by the lists that
     * markRead, markAllRead and sync return.
     */
    internal val _offerNotices = MutableStateFlow(offerStore.all())
    val offerNotices: StateFlow<List<R14OfferNotice>> = _offerNotices.asStateFlow()
    internal val _home = MutableStateFlow(R9HomeState())
    val home: StateFlow<R9HomeState> = _home.asStateFlow()
    private val _search = MutableStateFlow(R9SearchState())
    val search: StateFlow<R9SearchState> = _search.asStateFlow()
    private val _assistant = MutableStateFlow(R12AssistantState())
    val assistant: StateFlow<R12AssistantState> = _assistant.asStateFlow()
    /**
     * Both user and Astra messages take the next id, so one completed turn uses two ids;
     * clearAssistantConversation does not reset this counter.
     */
    private var assistantMessageSeq = 2L
    /**
     * These context fields carry over from one assistant turn to the next and are reset only by
     * clearAssistantConversation.
     */
    private var assistantContextQuery: String? = null
    private var assistantContextResults = emptyList<MarketplaceEntityDto>()
    private var assistantContextServiceId: String? = null
    private var assistantContextDomain: String? = null
    private var assistantShownKeys = emptyList<String>()
    private val _emailRegistration = MutableStateFlow(R90JEmailState())
    val emailRegistration: StateFlow<R90JEmailState> = _emailRegistration.asStateFlow()
    internal val _auth = MutableStateFlow(R9AuthState())
    val auth: StateFlow<R9AuthState> = _auth.asStateFlow()
    private val _duty = MutableStateFlow(R9DutyState())
    val duty: StateFlow<R9DutyState> = _duty.asStateFlow()
    internal val _detail = MutableStateFlow(R9DetailState())
    val detail: StateFlow<R9DetailState> = _detail.asStateFlow()
    /**
     * Only the latest search is tracked, so the next search can cancel it.
     */
    private var activeSearchJob: Job? = null

    init {
        refreshHome(initial = true)
        refreshDuty()
        viewModelScope.launch {
            // The session is restored in the background, so auth briefly holds its default state
            // until restoreSession returns.
            _auth.value = R9AuthState(false, repository.restoreSession())
        }
    }

    fun markOfferNoticeRead(id: String) {
        _offerNotices.value = offerStore.markRead(id)
    }

    fun markAllOfferNoticesRead() {
        _offerNotices.value = offerStore.markAllRead()
    }

    fun refreshHome(initial: Boolean = false) {
        // Only a manual refresh sets refreshing, so an initial load never blocks a later call.
        // viewModelScope runs on the main dispatcher immediately, so the flag is set before
        // loadHome suspends.
        if (_home.value.refreshing) return
        val revision = ++homeRevision
        viewModelScope.launch {
            // The full loading flag is shown only on the initial load with no recommended items
            // yet; a manual refresh sets refreshing and keeps the old data visible.
            _home.value = _home.value.copy(
                loading = initial && _home.value.data.recommended.isEmpty(),
                refreshing = !initial,
                error = null
            )
            // mapCatching means an exception thrown while publishing the new state or syncing
            // offers also reaches onFailure.
            runCatching { repository.loadHome() }
                .mapCatching { data ->
                    _home.value = R9HomeState(loading = false, refreshing = false, data = data)
                    _offerNotices.value = offerStore.sync(data.offers)
                    // The extras run in their own coroutine, so this one finishes as soon as the
                    // home state and offers are published.
                    viewModelScope.launch {
                        refreshHomeExtras(data, revision)
                    }
                }
                .onFailure { _home.value = _home.value.copy(loading = false, refreshing = false, error = it.arabic()) }
        }
    }

    fun refreshAll() {
        refreshHome()
        refreshDuty()
    }

    fun refreshDuty() {
        viewModelScope.launch {
            _duty.value = _duty.value.copy(loading = true, error = null)
            // Both outcomes build a new state from scratch, so earlier items are not copied into a
            // failed result.
            runCatching { repository.pharmacyDuty() }
                .onSuccess { _duty.value = R9DutyState(loading = false, items = it) }
                .onFailure { _duty.value = R9DutyState(loading = false, error = it.arabic()) }
        }
    }

    fun search(query: String) {
        val trimmed = query.trim()
        // The length check runs after trimming; for example " a " becomes "a" with length 1 and is
        // ignored, leaving the search state unchanged.
        if (trimmed.length < MIN_QUERY) return
        // Cancelling the previous job keeps a slower, older response from overwriting the newer
        // query's results.
        activeSearchJob?.cancel()
        _search.value = R9SearchState(query = trimmed, loading = true)
        activeSearchJob = viewModelScope.launch {
            runCatching { repository.search(trimmed) }
                .onSuccess { _search.value = R9SearchState(query = trimmed, results = it) }
                .onFailure {
                    // The coroutine cancellation exception is this same class on the JVM, so a
                    // cancelled search is rethrown instead of writing an error state.
                    if (it is CancellationException) throw it
                    _search.value = R9SearchState(query = trimmed, error = it.arabic())
                }
        }
    }

    fun assistant(query: String) {
        val trimmed = query.trim()
        // Unlike search, a turn in flight is not cancelled; new queries are dropped until it
        // finishes.
        if (trimmed.length < MIN_QUERY || _assistant.value.loading) return
        // The context is captured before launching, so this turn sends the state left by the
        // previous turn.
        val previousQuery = assistantContextQuery
        val previousResults = assistantContextResults
        // The user's message is shown at once, before the repository answers.
        val updatedMessages = _assistant.value.messages + R12ChatMessage(assistantMessageSeq++, R12ChatRole.USER, trimmed)
        _assistant.value = _assistant.value.copy(
            messages = updatedMessages,
            loading = true,
            error = null
        )
        viewModelScope.launch {
            runCatching {
                val app = getApplication<Application>()
                // Either fine or coarse location permission is enough.
                val locationPermitted = ContextCompat.checkSelfPermission(
                    app, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    app, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                // A location fix is requested only when the query matches this pattern, for
                // example a query containing "nearest" in any letter case.
                val asksNearest = NEAREST_INTENT_REGEX.containsMatchIn(trimmed)
                // If no fix is returned, the latitude and longitude in the context are both null.
                val coordinate = if (asksNearest && locationPermitted) R14ForegroundLocation.oneFix(app)?.coordinate else null
                repository.assistantTurn(
                    query = trimmed,
                    previousQuery = previousQuery,
                    previousResults = previousResults,
                    context = R72AssistantContext(
                        serviceId = assistantContextServiceId,
                        domain = assistantContextDomain,
                        seenResultKeys = assistantShownKeys,
                        latitude = coordinate?.latitude,
                        longitude = coordinate?.longitude
                    )
                )
            }.onSuccess { turn ->
                if (turn.backendGrounded) {
                    // Only backend-grounded turns update the service, domain, shown keys and query
                    // context.
                    assistantContextServiceId = turn.contextServiceId
                    assistantContextDomain = turn.contextDomain
                    // Keys accumulate only on a follow-up. For example, keys [a, b] with follow-up
                    // shown keys [b, c] give [a, b, c], while a non-follow-up gives [b, c]. At
                    // most the last 50 are kept.
                    assistantShownKeys = (
                        (if (turn.followupApplied) assistantShownKeys else emptyList()) +
                            turn.shownResultKeys
                        ).distinct().takeLast(50)
                    // The effective query becomes the previous query sent with the next turn.
                    assistantContextQuery = turn.effectiveQuery
                }
                when {
                    // A pharmacy answer clears the result context. If a turn has neither
                    // pharmacies nor results, the earlier results are kept.
                    turn.pharmacies.isNotEmpty() -> assistantContextResults = emptyList()
                    turn.results.isNotEmpty() -> assistantContextResults = turn.results
                }
                // The state is read again here, not taken from the value captured before
                // launching.
                _assistant.value = _assistant.value.copy(
                    messages = _assistant.value.messages + R12ChatMessage(
                        assistantMessageSeq++,
                        R12ChatRole.ASTRA,
                        turn.reply,
                        turn.results,
                        turn.pharmacies,
                        turn.offers,
                        turn.suggestions
                    ),
                    loading = false,
                    error = null
                )
            }.onFailure {
                // Cancellation is rethrown. Any other failure still adds an Astra reply with the
                // fallback text and also sets the error.
                if (it is CancellationException) throw it
                _assistant.value = _assistant.value.copy(
                    messages = _assistant.value.messages + R12ChatMessage(
                        assistantMessageSeq++,
                        R12ChatRole.ASTRA,
                        "ما قدرت أتصل بدليل الخدمات حالياً. هذا عطل اتصال أو استجابة، مو معناه ما في جهات. جرّب مجدداً بعد قليل."
                    ),
                    loading = false,
                    error = it.arabic()
                )
            }
        }
    }

    fun clearAssistantConversation() {
        assistantContextQuery = null
        assistantContextResults = emptyList()
        assistantContextServiceId = null
        assistantContextDomain = null
        assistantShownKeys = emptyList()
        // The whole chat is replaced by a default state, but message ids keep counting from where
        // they were.
        _assistant.value = R12AssistantState()
    }

    fun openEntity(entity: MarketplaceEntityDto) {
        // Opening an entity starts a fresh detail state, so the rating, comment and message from
        // the previous entity are dropped.
        _detail.value = R9DetailState(
            entity = entity,
            loadingDetail = true,
            loadingRating = true
        )
        viewModelScope.launch {
            // coroutineScope waits for every coroutine openEntityDetail starts in it, and a
            // failure in one cancels the rest.
            coroutineScope {
                openEntityDetail(entity)
            }
        }
    }

    fun closeEntity() {
        _detail.value = R9DetailState()
    }

    fun setMyRating(value: Int) {
        _detail.value = _detail.value.copy(myRating = value, message = null)
    }

    fun setMyComment(value: String) {
        // Comments longer than 2,000 characters are cut to that length.
        _detail.value = _detail.value.copy(myComment = value.take(2_000), message = null)
    }

    fun saveRating() {
        // The snapshot is used both for the request and as the base of the saving state.
        val current = _detail.value
        val entity = current.entity ?: return
        val rating = current.myRating ?: return
        viewModelScope.launch {
            _detail.value = current.copy(saving = true, message = null)
            // The rating is saved, then the public rating is fetched again. A failure in either
            // step reaches onFailure and leaves the old rating in place.
            runCatching { repository.saveRating(entity.entityType, entity.entityId, rating, current.myComment) }
                .mapCatching { repository.publicRating(entity.entityType, entity.entityId) }
                .onSuccess {
                    _detail.value = _detail.value.copy(
                        saving = false,
                        rating = it,
                        message = "تم حفظ تقييمك"
                    )
                    // Home is reloaded so the new rating shows there; refreshHome returns early if
                    // a manual refresh is already running.
                    refreshHome()
                }
                .onFailure { _detail.value = _detail.value.copy(saving = false, message = it.arabic()) }
        }
    }

    fun deleteRating() {
        val entity = _detail.value.entity ?: return
        viewModelScope.launch {
            _detail.value = _detail.value.copy(saving = true, message = null)
            runCatching { repository.deleteRating(entity.entityType, entity.entityId) }
                .mapCatching { repository.publicRating(entity.entityType, entity.entityId) }
                .onSuccess {
                    // After deletion the user's own rating and comment are cleared and the public
                    // rating is replaced with the fetched one.
                    _detail.value = _detail.value.copy(
                        saving = false,
                        myRating = null,
                        myComment = "",
                        rating = it,
                        message = "تم حذف تقييمك"
                    )
                    refreshHome()
                }
                .onFailure { _detail.value = _detail.value.copy(saving = false, message = it.arabic()) }
        }
    }

    fun beginEmailVerification(email: String) {
        if (_emailRegistration.value.busy) return
        val normalized = email.trim().lowercase()
        _emailRegistration.value = R90JEmailState(
            stage = R90JEmailStage.CODE,
            email = normalized,
            notice = "أدخل الرمز المرسل إلى بريدك الإلكتروني"
        )
    }

    fun resetEmailRegistration() {
        if (_emailRegistration.value.busy) return
        _emailRegistration.value = R90JEmailState()
    }

    fun registerWithEmail(fullName: String, email: String, password: String) {
        if (_emailRegistration.value.busy) return
        val normalized = email.trim().lowercase()
        // The name must have at least 2 characters after trimming and the email must match the
        // platform pattern. The password is checked for 8 characters as given, without trimming.
        val valid = fullName.trim().length >= 2 &&
            Patterns.EMAIL_ADDRESS.matcher(normalized).matches() &&
            password.length >= 8
        if (!valid) {
            // A validation error keeps the current stage and email.
            _emailRegistration.value = _emailRegistration.value.copy(
                error = "أدخل الاسم والبريد الإلكتروني الصحيح وكلمة مرور من 8 أحرف على الأقل"
            )
            return
        }
        viewModelScope.launch {
            _emailRegistration.value = R90JEmailState(busy = true, email = normalized)
            runCatching { repository.registerEmail(fullName, normalized, password) }
                .onSuccess {
                    _emailRegistration.value = R90JEmailState(
                        stage = R90JEmailStage.CODE,
                        email = normalized,
                        notice = "أرسلنا رمزاً من 6 أرقام إلى بريدك. افحص صندوق الوارد والبريد غير المرغوب فيه."
                    )
                }
                .onFailure { failure ->
                    _emailRegistration.value = R90JEmailState(error = failure.r90jEmailArabic())
                }
        }
    }

    fun verifyEmailCode(code: String) {
        val current = _emailRegistration.value
        if (current.busy || current.stage != R90JEmailStage.CODE || current.email.isBlank()) return
        // isDigit accepts any Unicode digit, so codes in other digit scripts also pass this check.
        if (code.length != 6 || code.any { !it.isDigit() }) {
            _emailRegistration.value = current.copy(error = "رمز التحقق يجب أن يتكون من 6 أرقام", notice = null)
            return
        }
        viewModelScope.launch {
            _emailRegistration.value = current.copy(busy = true, error = null, notice = null)
            runCatching { repository.verifyRegisteredEmail(current.email, code) }
                .onSuccess {
                    _emailRegistration.value = R90JEmailState(
                        stage = R90JEmailStage.VERIFIED,
                        email = current.email,
                        notice = "تم تأكيد بريدك وتفعيل الحساب. يمكنك تسجيل الدخول الآن."
                    )
                }
                .onFailure { failure ->
                    _emailRegistration.value = current.copy(busy = false, error = failure.r90jEmailArabic(), notice = null)
                }
        }
    }

    fun resendEmailCode() {
        val current = _emailRegistration.value
        if (current.busy || current.stage != R90JEmailStage.CODE || current.email.isBlank()) return
        viewModelScope.launch {
            _emailRegistration.value = current.copy(busy = true, error = null, notice = null)
            runCatching { repository.resendRegisteredEmail(current.email) }
                .onSuccess {
                    _emailRegistration.value = current.copy(
                        busy = false,
                        error = null,
                        notice = "إذا كان الحساب بانتظار التحقق، فسيصلك رمز جديد. انتظر قبل إعادة الإرسال."
                    )
                }
                .onFailure { failure ->
                    _emailRegistration.value = current.copy(busy = false, error = failure.r90jEmailArabic(), notice = null)
                }
        }
    }

    fun login(email: String, password: String) {
        // Blank input is ignored without setting an error.
        if (email.isBlank() || password.isBlank()) return
        viewModelScope.launch {
            _auth.value = _auth.value.copy(loading = true, error = null)
            runCatching { repository.login(email, password) }
                .onSuccess { session ->
                    _auth.value = R9AuthState(false, session)
                    // If an entity is open, it is reopened so its detail is reloaded under the new
                    // session.
                    _detail.value.entity?.let { openEntity(it) }
                }
                .onFailure { _auth.value = _auth.value.copy(loading = false, error = it.arabic()) }
        }
    }

    fun loginWithVerifiedTokens(access: String, refresh: String?) {
        if (access.isBlank()) return
        viewModelScope.launch {
            _auth.value = _auth.value.copy(loading = true, error = null)
            runCatching { repository.loginWithVerifiedTokens(access, refresh) }
                .onSuccess { identity ->
                    _auth.value = R9AuthState(false, identity)
                }
                .onFailure { _auth.value = _auth.value.copy(loading = false, error = it.arabic()) }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The state is cleared only after repository.logout returns.
            repository.logout()
            _auth.value = R9AuthState(false)
            // The open entity and its public rating remain; only the user's own rating and comment
            // are cleared.
            _detail.value = _detail.value.copy(
                myRating = null,
                myComment = ""
            )
        }
    }

    /**
     * The search and assistant checks share MIN_QUERY, and the pattern decides when the assistant
     * asks for a location.
     */
    private companion object { const val MIN_QUERY = 2; val NEAREST_INTENT_REGEX = Regex("\\u0627\\u0644\\u0623\\u0642\\u0631\\u0628|\\u0627\\u0642\\u0631\\u0628|\\u0642\\u0631\\u064A\\u0628 \\u0645\\u0646\\u064A|nearest", RegexOption.IGNORE_CASE) }
}

/**
 * Arabic strings shown to the user when email sign-up and verification fail.
 */
internal object R9Messages {
    const val EMAIL_TAKEN_AR =
        "هذا البريد الإلكتروني مسجّل مسبقاً. سجّل الدخول أو أكمل التحقق من الحساب."

    const val OTP_INVALID_AR =
        "رمز التحقق غير صحيح أو انتهت صلاحيته. اطلب رمزاً جديداً عند الحاجة."

    /**
     * arabic() shows this text for both 400 and 422.
     */
    const val SERVICE_NOT_ADMITTED_AR =
        "الخدمة لم تقبل الطلب بصيغته الحالية. تم تسجيل المشكلة وسيستخدم التطبيق المسار البديل عند توفره."

    const val EMAIL_PROVIDER_UNAVAILABLE_AR =
        "إرسال البريد الإلكتروني غير متاح من الخادم حالياً. لم يكتمل التسجيل."

    const val OTP_ATTEMPTS_EXCEEDED_AR =
        "طلبات التحقق كثيرة. انتظر قليلاً قبل المحاولة مجدداً."

    const val EMAIL_FORMAT_AR =
        "تحقق من صيغة البريد الإلكتروني والاسم وكلمة المرور ثم أعد المحاولة."
}

/** Maps a failure to an Arabic message for the user, based on its type and HTTP status. */
internal fun Throwable.arabic(): String = when (this) {
    is R9ProtocolException -> message ?: "صيغة نتائج الخادم غير متوافقة مع التطبيق."
    is R9HttpException -> when (status) {
        // Status codes are matched in order, so the specific cases win over the 500..599 range
        // below.
        401 -> "بيانات الدخول غير صحيحة أو انتهت الجلسة."
        403 -> "الحساب لا يملك صلاحية تنفيذ هذا الإجراء."
        404 -> "الخدمة المطلوبة غير منشورة حالياً."
        400, 422 -> R9Messages.SERVICE_NOT_ADMITTED_AR
        // 504 gets its own timeout text because it is matched before the 500..599 range.
        504 -> "انتهت مهلة الاتصال بدليل الخدمات. تحقق من الاتصال وأعد المحاولة."
        in 500..599 -> "خدمة المنصة غير متاحة مؤقتاً. حاول بعد قليل."
        else -> message ?: "تعذر إكمال الطلب."
    }
    else -> "تعذر الوصول إلى الخدمة الآن. تحقق من الاتصال وحاول مجدداً."
}

/**
 * Maps a failure from the email sign-up endpoints into an Arabic message.
 * Statuses without a specific message fall back to [arabic].
 */
internal fun Throwable.r90jEmailArabic(): String = when (((this as? R9HttpException)?.status)) {
    409 -> R9Messages.EMAIL_TAKEN_AR
    // Here 400 always shows the invalid-code text, even when it comes from registerEmail.
    400 -> R9Messages.OTP_INVALID_AR
    422 -> R9Messages.EMAIL_FORMAT_AR
    429 -> R9Messages.OTP_ATTEMPTS_EXCEEDED_AR
    503 -> R9Messages.EMAIL_PROVIDER_UNAVAILABLE_AR
    else -> {
        val status = (this as? R9HttpException)?.status
        // Other server statuses, for example 500 or 504, show the accounts text here rather than
        // arabic()'s timeout or platform text.
        if (status != null && status in 500..599) {
            "خدمة الحسابات غير متاحة مؤقتاً. حاول لاحقاً."
        } else {
            // Remaining cases use the general mapping, for example 401 shows arabic()'s sign-in
            // text.
            this.arabic()
        }
    }
}
