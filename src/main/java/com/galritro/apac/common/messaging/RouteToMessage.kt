package com.galritro.apac.common.messaging

/** A ROUTE_TO message's body: the address, the text and the position to navigate to. */
data class RouteToMessage(
    val routeToMessage: String,
    val message: String,
    val lat: Double,
    val lng: Double
)
