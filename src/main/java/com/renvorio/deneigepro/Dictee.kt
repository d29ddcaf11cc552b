package com.renvorio.deneigepro

import org.json.JSONObject

// Résultat d'une dictée : action, raison, note, message au client et résumé.
data class Dictee(val action: String, val raison: String?, val note: String, val messageClient: String?, val resume: String) {
    companion object {
        /**
         * A missing "action" becomes "rien", a missing note or resume becomes empty, and raison
         * and message_client stay null.
         */
        fun depuis(o: JSONObject): Dictee = Dictee(
            action = o.chaine("action") ?: "rien",
            raison = o.chaine("raison"),
            note = o.chaine("note") ?: "",
            messageClient = o.chaine("message_client"),
            resume = o.chaine("resume") ?: "",
        )
    }
}
