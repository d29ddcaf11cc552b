package com.renvorio.deneigepro

import org.json.JSONObject

// Signalement lu depuis un objet JSON ; libelle est le texte lisible de la raison.
data class Signalement(
    val raison: String,
    val libelle: String,
    val date: String?,
    val par: String?,
    val note: String,
) {
    companion object {
        /**
         * Returns null for a null object; when chaine yields null, raison becomes "autre", libelle
         * "Autre" and note empty.
         */
        fun depuis(o: JSONObject?): Signalement? {
            if (o == null) return null
            return Signalement(
                raison = o.chaine("raison") ?: "autre",
                libelle = o.chaine("libelle") ?: "Autre",
                date = o.chaine("date"),
                par = o.chaine("par"),
                note = o.chaine("note") ?: "",
            )
        }
    }
}
