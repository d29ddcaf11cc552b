package com.renvorio.deneigepro

import android.app.Activity
import android.content.Context

/**
 * Retour de l'appli de navigation : l'arrêt vers lequel le chauffeur est parti est gardé, et sa
 * fiche se rouvre une fois, au retour sur l'écran de tournée.
 */
object RetourAppli {

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("retour_appli", Context.MODE_PRIVATE)

    /** Garde le premier arrêt envoyé à l'appli de navigation, quelle que soit [appli]. */
    fun partir(activite: Activity, points: List<Point>, appli: String) {
        val premier = points.firstOrNull() ?: return
        prefs(activite).edit().putInt("point", premier.id).apply()
    }

    /** L'arrêt dont la fiche se rouvre, une seule fois ; null s'il n'y en a pas. */
    fun aOuvrir(ctx: Context): Int? {
        val p = prefs(ctx)
        if (!p.contains("point")) return null
        val id = p.getInt("point", 0)
        p.edit().clear().apply()
        return id
    }
}
