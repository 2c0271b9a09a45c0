/*
 * Builds the app's shared objects once: a Room catalog database, a Gson-configured Retrofit over
 * one OkHttp client, and the repositories and clients built from them. Every API interface except
 * the safety one comes from the same Retrofit instance. The safety API uses a copy of that
 * Retrofit with a tighter-timeout client. A single R9SessionStore and R9Repository are passed into
 * each later repository and client, so they all share that session state. Kotlin initializes
 * properties top to bottom, so sessionStore and r9Repository must stay above the objects that take
 * them.
 */
package tech.callania.astrasuwayda

import android.app.Application
import androidx.room.Room
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import tech.callania.astrasuwayda.data.local.CatalogDatabase
import tech.callania.astrasuwayda.data.remote.CatalogApi
import tech.callania.astrasuwayda.data.repository.CatalogRepository
import tech.callania.astrasuwayda.r9.R9Api
import tech.callania.astrasuwayda.r9.R9Repository
import tech.callania.astrasuwayda.r9.R9SessionStore
import tech.callania.astrasuwayda.superapp.MobilityReadOnlyApi
import tech.callania.astrasuwayda.superapp.MobilityReadOnlyRepository
import tech.callania.astrasuwayda.superapp.OperatorAccountRepository
import tech.callania.astrasuwayda.superapp.OperatorAccountStatusApi
import tech.callania.astrasuwayda.superapp.R79MobilityApi
import tech.callania.astrasuwayda.superapp.R79MobilityOperations
import tech.callania.astrasuwayda.superapp.safety.R11SafetyApi
import tech.callania.astrasuwayda.superapp.safety.R11SafetyClient

class AppContainer(application: Application) {
    /**
     * Only the 1→2 and 2→3 migrations are registered, so an on-device database at any version
     * outside that chain has no upgrade path here.
     */
    private val database = Room.databaseBuilder(
        application,
        CatalogDatabase::class.java,
        "astrasuwayda_public_catalog.db"
    )
        .addMigrations(CatalogDatabase.MIGRATION_1_2, CatalogDatabase.MIGRATION_2_3)
        .build()

    /**
     * Maps camelCase Kotlin property names to snake_case JSON keys. For example, a property
     * cityName reads and writes the key city_name unless the field declares its own name.
     */
    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    /**
     * callTimeout caps the whole call, including connect, write and read. A response that is still
     * reading at 85 seconds is cut off by the 90-second call limit.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(85, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl("https://catalog.example/")
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    private val api: CatalogApi = retrofit.create(CatalogApi::class.java)
    val sessionStore = R9SessionStore(application)
    private val r9Api: R9Api = retrofit.create(R9Api::class.java)

    /**
     * The database and the REST API are handed to the same repository, which sits between local
     * storage and the server.
     */
    val catalogRepository = CatalogRepository(database, api)

    val r9Repository = R9Repository(r9Api, sessionStore)

    val mobilityReadOnlyRepository = MobilityReadOnlyRepository(
        api = retrofit.create(MobilityReadOnlyApi::class.java),
        r9Repository = r9Repository,
        sessionStore = sessionStore
    )

    val operatorAccountRepository = OperatorAccountRepository(
        api = retrofit.create(OperatorAccountStatusApi::class.java),
        r9Repository = r9Repository,
        sessionStore = sessionStore
    )

    /**
     * newBuilder keeps the base URL and Gson converter. The derived OkHttp client shares the
     * parent's connection pool and inherits its 30-second write timeout, which the 20-second call
     * limit then overrides in practice.
     */
    private val r11SafetyRetrofit = retrofit.newBuilder()
        .client(
            httpClient.newBuilder()
                // Shorter timeouts for the safety client than the shared client.
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .build()
        )
        .build()

    val r11SafetyClient = R11SafetyClient(
        context = application,
        api = r11SafetyRetrofit.create(R11SafetyApi::class.java),
        r9Repository = r9Repository,
        sessionStore = sessionStore
    )

    val mobilityOperations = R79MobilityOperations(
        api = retrofit.create(R79MobilityApi::class.java),
        r9Repository = r9Repository,
        sessionStore = sessionStore
    )
}
