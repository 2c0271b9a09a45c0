/*
 * Declares the mobile API for Retrofit: three suspend GETs for bootstrap data, catalog version and
 * Android release info, and one assistant search POST.
 */
package tech.callania.astrasuwayda.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface CatalogApi {
    @GET("api/v1/mobile/bootstrap")
    suspend fun getBootstrap(): MobileBootstrapDto

    @GET("api/v1/mobile/catalog/version")
    suspend fun getCatalogVersion(): CatalogVersionDto

    @GET("api/v1/mobile/app/release")
    suspend fun getAndroidRelease(): AndroidReleaseDto

    /**
     * The request object becomes the HTTP body through the Retrofit instance's converter.
     */
    @POST("api/v1/mobile/search/assistant")
    suspend fun assistantSearch(
        @Body request: AssistantSearchRequestDto
    ): AssistantSearchResponseDto
}
