/*
 * Builds a client's full record from one JSON object: ClientResume.depuis reads the summary part
 * from the same object, and the remaining keys fill the contact, billing and consent fields.
 * Points, passages and messages come from nested arrays, with each element mapped to its own type.
 * Optional texts such as courriel, mobile or raison stay null, while note and the billing texts
 * fall back to an empty string.
 */
package com.renvorio.deneigepro

import org.json.JSONObject

// Fiche du client : coordonnées, facturation, points, passages et messages envoyés au client.
data class FicheClient(
    val resume: ClientResume,
    val courriel: String?,
    val mobile: String?,
    val note: String,
    val facturationAutre: Boolean,
    val facturationNom: String,
    val facturationAdresse: String,
    val courrielOk: Boolean,
    val smsOk: Boolean,
    val points: List<Point>,
    val passages: List<Passage>,
    val messages: List<MessageClient>,
) {
    /**
     * id and nom are read through resume, so they always match the summary and are not stored
     * twice.
     */
    val id: Int get() = resume.id
    val nom: String get() = resume.nom

    companion object {
        /**
         * Boolean flags are read with optBoolean, so a missing key reads as false. A message
         * counts as failed only when its etat is exactly "echec"; any other or absent value gives
         * false.
         */
        fun depuis(o: JSONObject): FicheClient {
            val resume = ClientResume.depuis(o)
            return FicheClient(
                resume = resume,
                courriel = o.chaine("courriel"),
                mobile = o.chaine("mobile"),
                note = o.chaine("note") ?: "",
                facturationAutre = o.optBoolean("facturation_autre"),
                facturationNom = o.chaine("facturation_nom") ?: "",
                facturationAdresse = o.chaine("facturation_adresse") ?: "",
                courrielOk = o.optBoolean("courriel_ok"),
                smsOk = o.optBoolean("sms_ok"),
                points = Point.liste(o.optJSONArray("points")),
                passages = o.optJSONArray("passages").objets().map { j ->
                    Passage(
                        id = j.optInt("id"),
                        date = j.chaine("date"),
                        par = j.chaine("par"),
                        note = j.chaine("note") ?: "",
                        pointId = j.optInt("point_id"),
                        adresse = j.chaine("adresse"),
                        photo = j.optBoolean("photo"),
                        pasFait = j.optBoolean("pas_fait"),
                        raison = j.chaine("raison"),
                    )
                },
                messages = o.optJSONArray("messages").objets().map { j ->
                    MessageClient(
                        date = j.chaine("date"),
                        canal = j.chaine("canal") ?: "",
                        par = j.chaine("par"),
                        texte = j.chaine("texte") ?: "",
                        echec = j.chaine("etat") == "echec",
                    )
                },
            )
        }
    }
}
