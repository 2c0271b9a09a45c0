/*
 * Lists the four outcomes of a route request; only Available carries a route.
 */
package tech.callania.astrasuwayda.superapp

sealed class RoadRouteResult { data class Available(val route: RoadRoute) : RoadRouteResult(); data object Unavailable : RoadRouteResult(); data object SignInRequired : RoadRouteResult(); data object NetworkFailure : RoadRouteResult() }
