package com.renvorio.deneigepro

import android.content.Context
import org.json.JSONObject

/**
 * Ce que l'appli garde sur le téléphone : compte connecté (jeton, noms, rôle), serveur,
 * tournée en cours, dernière liste des points (hors-ligne) et réglages d'affichage.
 */
class Session(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)

    var jeton: String?
        get() = prefs.getString("jeton", null)
        set(v) = prefs.edit().putString("jeton", v).apply()

    /** Vrai quand un jeton est gardé. */
    val connecte: Boolean get() = !jeton.isNullOrEmpty()

    /** Adresse du serveur, toujours gardée sous sa forme normalisée. */
    var serveur: String
        get() = prefs.getString("serveur", null) ?: SERVEUR_DEFAUT
        set(v) = prefs.edit().putString("serveur", normaliserServeur(v)).apply()

    var nomUtilisateur: String?
        get() = prefs.getString("nom_utilisateur", null)
        set(v) = prefs.edit().putString("nom_utilisateur", v).apply()

    var nomEntreprise: String?
        get() = prefs.getString("nom_entreprise", null)
        set(v) = prefs.edit().putString("nom_entreprise", v).apply()

    /** « proprietaire » ou « employe ». */
    var role: String?
        get() = prefs.getString("role", null)
        set(v) = prefs.edit().putString("role", v).apply()

    val proprietaire: Boolean get() = role == "proprietaire"

    var enTournee: Boolean
        get() = prefs.getBoolean("en_tournee", false)
        set(v) = prefs.edit().putBoolean("en_tournee", v).apply()

    /** Dernière liste complète des points (JSON), pour le hors-ligne, et son heure (ms). */
    var cachePoints: String?
        get() = prefs.getString("cache_points", null)
        set(v) = prefs.edit().putString("cache_points", v).apply()

    var cachePointsQuand: Long
        get() = prefs.getLong("cache_points_quand", 0L)
        set(v) = prefs.edit().putLong("cache_points_quand", v).apply()

    /** Demandes d'ajout en attente (propriétaires). */
    var nbDemandes: Int
        get() = prefs.getInt("nb_demandes", 0)
        set(v) = prefs.edit().putInt("nb_demandes", v).apply()

    /** Dictée vocale interprétée par le serveur, si l'entreprise l'a. */
    var dicteeIa: Boolean
        get() = prefs.getBoolean("dictee_ia", false)
        set(v) = prefs.edit().putBoolean("dictee_ia", v).apply()

    var vueCarte: Boolean
        get() = prefs.getBoolean("vue_carte", false)
        set(v) = prefs.edit().putBoolean("vue_carte", v).apply()

    var masquerFaits: Boolean
        get() = prefs.getBoolean("masquer_faits", false)
        set(v) = prefs.edit().putBoolean("masquer_faits", v).apply()

    /** Navigation.GOOGLE, WAZE ou AUTRE ; null tant que rien n'est choisi. */
    var appliNavigation: String?
        get() = prefs.getString("appli_navigation", null)
        set(v) = prefs.edit().putString("appli_navigation", v).apply()

    /** Termine la tournée gardée sur le téléphone. */
    fun terminerTournee() { enTournee = false }

    /** Oublie le compte ; le serveur et les réglages d'affichage restent. */
    fun effacer() {
        prefs.edit()
            .remove("jeton").remove("nom_utilisateur").remove("nom_entreprise").remove("role")
            .remove("en_tournee").remove("cache_points").remove("cache_points_quand")
            .remove("nb_demandes").remove("dictee_ia")
            .apply()
    }

    /** Fonctions annoncées par /moi : dictée et demandes d'ajout en attente. */
    fun lireFonctions(moi: JSONObject) {
        val f = moi.optJSONObject("fonctions") ?: return
        dicteeIa = f.optBoolean("dictee")
        nbDemandes = f.optInt("demandes")
    }

    companion object {
        const val SERVEUR_DEFAUT = "https://serveur.example"

        /** Sans espaces, avec https:// s'il manque le schéma, sans / final ; vide : le serveur par défaut. */
        fun normaliserServeur(texte: String): String {
            val t = texte.trim().trimEnd('/')
            if (t.isEmpty()) return SERVEUR_DEFAUT
            return if (t.startsWith("http://") || t.startsWith("https://")) t else "https://$t"
        }
    }
}
