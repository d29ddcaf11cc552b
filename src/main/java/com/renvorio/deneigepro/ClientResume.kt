package com.renvorio.deneigepro

import org.json.JSONArray
import org.json.JSONObject

/**
 * Résumé d'un client (contact).
 * @property telephone numéro de téléphone (null si absent).
 * @property distanceM distance en mètres, ou null si inconnue.
 * @property sansPosition vrai si le client n'a pas de position.
 * @property approximatif vrai si la position du client est approximative.
 * @property dernierPassage date du dernier passage, ou null s'il n'y en a aucun.
 */
data class ClientResume(
    val id: Int,
    val nom: String,
    val adresse: String,
    val nbPoints: Int,
    val telephone: String?,
    val distanceM: Double?,
    val sansPosition: Boolean,
    val approximatif: Boolean,
    val dernierPassage: String?,
) {
    companion object {
        /**
         * A missing name becomes "Client" and a missing address an empty string. A missing count
         * gives 0, while missing distance, phone or passage stay null.
         */
        fun depuis(o: JSONObject) = ClientResume(
            id = o.optInt("id"),
            nom = o.chaine("nom") ?: "Client",
            adresse = o.chaine("adresse").orEmpty(),
            nbPoints = o.optInt("nb_points"),
            telephone = o.chaine("telephone"),
            distanceM = o.nombre("distance_m"),
            sansPosition = o.optBoolean("sans_position"),
            approximatif = o.optBoolean("approximatif"),
            dernierPassage = o.chaine("dernier_passage"))

        fun liste(arr: JSONArray?) = arr.objets().map(::depuis)
    }
}
