package tech.callania.astrasuwayda.superapp

import android.content.Context

/**
 * Both helpers pass only the application context, never the caller's Context.
 */
private suspend fun localPlacesForDialog(context: Context, area: R89ServiceArea.Area, query: String): List<R88SearchPlace> = R90LocalPlaces.search(context.applicationContext, area, query)

private suspend fun localPlacesForRunSearch(context: Context, area: R89ServiceArea.Area, query: String): List<R88SearchPlace> = R90LocalPlaces.search(context.applicationContext, area, query)
