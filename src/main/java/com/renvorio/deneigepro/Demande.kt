package com.renvorio.deneigepro

import org.json.JSONObject

// Demande d'ajout en attente : ce qui est demandé, par qui et quand.
data class Demande(val id: Int, val description: String, val par: String?, val date: String?) {
    companion object {
        fun depuis(o: JSONObject) = Demande(
            id = o.optInt("id"),
            description = o.chaine("description") ?: "Demande",
            par = o.chaine("par"),
            date = o.chaine("date"),
        )
    }
}
