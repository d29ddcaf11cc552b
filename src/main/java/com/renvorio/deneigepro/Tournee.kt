/*
 * Parses the round status from JSON: top-level flags, plus counters read from the optional nested
 * entreprise object.
 */
package com.renvorio.deneigepro

import org.json.JSONObject

// État de tournée du chauffeur : actif ou non, depuis quand, et compteurs lus sous « entreprise ».
data class Tournee(
    val enTournee: Boolean,
    val depuis: String?,
    val debut: String?,
    val faits: Int,
    val total: Int,
    val pasFaits: Int,
    val chauffeurs: Int,
    val proposerNouvelle: Boolean,
) {
    companion object {
        fun depuis(o: JSONObject): Tournee {
            // When entreprise is absent, debut is null and every counter falls back to 0; optInt
            // and optBoolean also give 0 or false for missing keys.
            val e = o.optJSONObject("entreprise")
            return Tournee(
                enTournee = o.optBoolean("en_tournee"),
                depuis = o.chaine("depuis"),
                debut = e?.chaine("debut"),
                faits = e?.optInt("faits") ?: 0,
                total = e?.optInt("total") ?: 0,
                pasFaits = e?.optInt("pas_faits") ?: 0,
                chauffeurs = e?.optInt("chauffeurs") ?: 0,
                proposerNouvelle = o.optBoolean("proposer_nouvelle"),
            )
        }
    }
}
