/*
 * Turns API JSON into service points: depuis maps one JSON object's fields onto a Point, and liste
 * applies depuis to each object element of an array, keeping array order.
 */
package com.renvorio.deneigepro

import org.json.JSONArray
import org.json.JSONObject

/** Un point de service. */
data class Point(
    val id: Int,
    val nom: String,
    val adresse: String?,
    val lat: Double?,
    val lon: Double?,
    val distanceM: Double?,
    val consignes: String?,
    val fait: Boolean,
    val dernierPassage: String?,
    val client: Client,
    val approximatif: Boolean = false,
    val signale: Signalement? = null,
    // Vue locale uniquement : jamais lu depuis l'API.
    val enAttente: Boolean = false,
) {
    /** Faux pour un point non géolocalisé. */
    val positionConnue: Boolean get() = lat != null && lon != null

    companion object {
        /**
         * A missing id becomes 0 and a missing fait or approximatif becomes false through
         * org.json's opt defaults, while a missing name falls back to "Point". enAttente is never
         * set here, so it always starts false.
         */
        fun depuis(o: JSONObject): Point = Point(
            id = o.optInt("id"),
            nom = o.chaine("nom") ?: "Point",
            adresse = o.chaine("adresse"),
            lat = o.nombre("lat"),
            lon = o.nombre("lon"),
            distanceM = o.nombre("distance_m"),
            consignes = o.chaine("consignes"),
            fait = o.optBoolean("fait"),
            dernierPassage = o.chaine("dernier_passage"),
            client = Client.depuis(o.optJSONObject("client")),
            approximatif = o.optBoolean("approximatif"),
            signale = Signalement.depuis(o.optJSONObject("signale")),
        )

        fun liste(arr: JSONArray?): List<Point> = buildList {
            // A null array yields an empty list instead of failing.
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                // Elements that are not JSON objects are skipped, so the list can be shorter than
                // the array; for example, an array holding one object and the number 5 gives one
                // point.
                arr.optJSONObject(i)?.let { add(depuis(it)) }
            }
        }
    }
}
