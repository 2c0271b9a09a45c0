/*
 * Exposes app state to the UI as StateFlows backed by a catalog repository taken from the
 * application's container. At construction it either opens an existing cache or runs a first sync
 * that streams progress into startupState, and it separately checks for a newer Android release.
 * Later user actions (manual refresh, assistant search, favorite toggling) launch coroutines in
 * viewModelScope and report outcomes through the shared notice flow, which the UI clears with
 * consumeNotice. Failures become user-facing Arabic messages through two private extension
 * functions.
 */
package tech.callania.astrasuwayda

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import retrofit2.HttpException
import tech.callania.astrasuwayda.data.repository.HomeSnapshot
import tech.callania.astrasuwayda.data.repository.SyncResult

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the Application to be AstraSuwaydaApp; any other Application type fails
     * with ClassCastException when the view model is constructed.
     */
    private val repository = (application as AstraSuwaydaApp).container.catalogRepository

    private val _startupState = MutableStateFlow<StartupState>(
        StartupState.Loading(0.04f, "جاري تجهيز AstraSuwayda…")
    )
    val startupState: StateFlow<StartupState> = _startupState.asStateFlow()

    /**
     * Upstream collection stops 5 seconds after the last subscriber leaves, and until the first
     * emission the UI sees an empty HomeSnapshot().
     */
    val home: StateFlow<HomeSnapshot> = repository.homeFlow.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = HomeSnapshot()
    )

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val _assistantState = MutableStateFlow<AssistantUiState>(AssistantUiState.Idle)
    val assistantState: StateFlow<AssistantUiState> = _assistantState.asStateFlow()
    private val _assistantDraft = MutableStateFlow("")
    val assistantDraft: StateFlow<String> = _assistantDraft.asStateFlow()

    private val _updateState = MutableStateFlow<UpdateUiState>(UpdateUiState.None)
    val updateState: StateFlow<UpdateUiState> = _updateState.asStateFlow()

    /**
     * start() runs before checkForAppUpdate(), but each launches its own coroutine, so the update
     * check does not wait for startup to finish.
     */
    init {
        start()
        checkForAppUpdate()
    }

    fun start() {
        viewModelScope.launch {
            if (repository.hasUsableCache()) {
                _startupState.value = StartupState.Loading(
                    0.88f,
                    "جاري فتح دليل السويداء المحفوظ…"
                )
                // No suspension separates this from the 0.88 Loading value, so collectors of the
                // conflated StateFlow may only ever see Ready.
                _startupState.value = StartupState.Ready
            } else {
                firstSync()
            }
        }
    }

    fun retryFirstSync() {
        viewModelScope.launch {
            firstSync()
        }
    }

    private suspend fun firstSync() {
        runCatching {
            // Each progress/message pair from sync is forwarded into startupState; any thrown
            // error becomes an Error state, from which retryFirstSync can run the sync again.
            repository.sync { progress, message ->
                _startupState.value = StartupState.Loading(progress, message)
            }
            _startupState.value = StartupState.Ready
        }.onFailure { error ->
            _startupState.value = StartupState.Error(error.toArabicMessage())
        }
    }

    fun refresh() {
        // Returns early while a refresh is already in progress.
        if (_isRefreshing.value) return
        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                val message = runCatching {
                    // Progress is ignored here because refresh is only shown through isRefreshing;
                    // the SyncResult kind picks the success notice.
                    val result = repository.sync { _, _ -> }
                    when (result) {
                        is SyncResult.Updated -> "تم تحديث دليل الخدمات بنجاح"
                        is SyncResult.UpToDate -> "دليل الخدمات محدّث بالفعل"
                    }
                }.getOrElse { error -> error.toArabicMessage() }
                _notice.value = message
            } finally {
                _isRefreshing.value = false
            }
        }
    }


    fun setAssistantDraft(value: String) {
        _assistantDraft.value = value
    }

    /**
     * With no argument, the query defaults to the current draft.
     */
    fun runAssistantSearch(query: String = _assistantDraft.value) {
        val clean = query.trim()
        // For example, " a " trims to "a" (length 1), so only a hint notice is posted and no
        // request is sent.
        if (clean.length < 2) {
            _notice.value = "اكتب ما تحتاجه بجملة قصيرة، مثلاً: بدي كهرباء اليوم بعد الساعة 4"
            return
        }
        _assistantDraft.value = clean
        viewModelScope.launch {
            // Loading and Error both carry the cleaned query, so the UI can show what was
            // searched.
            _assistantState.value = AssistantUiState.Loading(clean)
            runCatching { repository.assistantSearch(clean) }
                .onSuccess { response -> _assistantState.value = AssistantUiState.Success(response) }
                .onFailure { error -> _assistantState.value = AssistantUiState.Error(clean, error.toAssistantArabicMessage()) }
        }
    }

    fun clearAssistantResult() {
        _assistantState.value = AssistantUiState.Idle
    }

    fun toggleFavorite(serviceId: String) {
        viewModelScope.launch {
            // A true result means the service is now saved, false that it was removed.
            val saved = repository.toggleFavorite(serviceId)
            _notice.value = if (saved) "تم حفظ الخدمة" else "تمت إزالة الخدمة من المحفوظات"
        }
    }

    fun showNotice(message: String) {
        _notice.value = message
    }

    fun consumeNotice() {
        _notice.value = null
    }


    private fun checkForAppUpdate() {
        viewModelScope.launch {
            // Failures are dropped and leave updateState at None; Available is set only when the
            // release's versionCode is greater than 25.
            runCatching { repository.getAndroidRelease() }
                .onSuccess { release ->
                    if (release.versionCode > 25) {
                        _updateState.value = UpdateUiState.Available(release)
                    }
                }
        }
    }
}

/**
 * IOException is matched first, then HttpException by status: 404 and 500–599 get fixed messages,
 * while any other code, e.g. 403, is shown inside the message.
 */
private fun Throwable.toArabicMessage(): String = when (this) {
    is IOException -> "تعذر الاتصال بالخادم. تحقق من الإنترنت ثم حاول مجدداً."
    is HttpException -> when (code()) {
        404 -> "واجهة تطبيق الهاتف غير متاحة حالياً."
        in 500..599 -> "الخادم غير متاح مؤقتاً. حاول مجدداً بعد قليل."
        else -> "تعذر تحديث البيانات (رمز ${code()})."
    }
    is IllegalArgumentException -> "تم رفض بيانات الدليل لأنها غير مكتملة أو غير متناسقة."
    else -> "حدث خطأ غير متوقع أثناء تحميل البيانات."
}

private fun Throwable.toAssistantArabicMessage(): String = when (this) {
    is IOException -> "تعذر الوصول إلى المساعد الآن. تحقق من الإنترنت وحاول مجدداً."
    is HttpException -> when (code()) {
        404 -> "خدمة البحث الذكي غير مفعلة على الخادم."
        // Checking 408 and 504 before the 500..599 range gives a 504 the timeout message instead
        // of the generic server one.
        408, 504 -> "استغرق البحث وقتاً أطول من المتوقع. حاول بصياغة أقصر."
        in 500..599 -> "المساعد غير متاح مؤقتاً. حاول بعد قليل."
        else -> "تعذر تنفيذ البحث الذكي (رمز ${code()})."
    }
    else -> "تعذر تنفيذ البحث الذكي الآن."
}
