package com.renvorio.deneigepro

import org.json.JSONObject

// Résultat d'un message au client : réussite globale et état de chaque canal.
data class ResultatMessage(val ok: Boolean, val envois: List<Envoi>) {
    companion object {
        fun depuis(o: JSONObject) = ResultatMessage(
            ok = o.optBoolean("ok"),
            envois = o.optJSONArray("envois").objets().map {
                Envoi(it.chaine("canal") ?: "", it.chaine("etat") ?: "echec", it.chaine("erreur"))
            },
        )
    }
}
