/*
 * Describes one Android release: version code and name, APK link, optional hash and Arabic notes;
 * minimum supported version defaults to null and force to false.
 */
package tech.callania.astrasuwayda.data.remote

data class AndroidReleaseDto(
    val versionCode: Int,
    val versionName: String,
    val minimumSupportedVersionCode: Int? = null,
    val apkUrl: String,
    val sha256: String?,
    val notesAr: String?,
    val publishedAt: String?,
    val force: Boolean = false
)
