package com.renvorio.deneigepro

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.dialog.MaterialAlertDialogBuilder

// Mode sombre. Par defaut on suit le mode Android ; l'utilisateur peut forcer
// clair ou sombre dans l'appli. Applique via AppCompatDelegate.

object ModeNuit {

    const val AUTO = "auto"
    const val CLAIR = "clair"
    const val NUIT = "nuit"

    private val choix = listOf(AUTO to "Automatique (comme le téléphone)", CLAIR to "Toujours clair", NUIT to "Toujours sombre (mode nuit)")

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("reglages", Context.MODE_PRIVATE)

    /**
     * A missing or null value reads as AUTO, and an unrecognised stored value also ends up
     * following the system in appliquer.
     */
    fun lire(ctx: Context): String = prefs(ctx).getString("mode_nuit", AUTO) ?: AUTO

    /** Applique le mode choisi a l'appli. */
    fun appliquer(ctx: Context) {
        AppCompatDelegate.setDefaultNightMode(
            when (lire(ctx)) {
                CLAIR -> AppCompatDelegate.MODE_NIGHT_NO
                NUIT -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }

    /** Vrai si l'interface est actuellement sombre. */
    fun actif(ctx: Context): Boolean =
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** Choix dans un menu : Auto / Clair / Sombre. */
    fun choisir(ctx: Context) {
        // An unrecognised stored value gives -1 from indexOfFirst, so it is raised to 0 and
        // "Automatique" is preselected.
        val idx = choix.indexOfFirst { it.first == lire(ctx) }.coerceAtLeast(0)
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.mode_nuit)
            .setSingleChoiceItems(choix.map { it.second }.toTypedArray(), idx) { d, i ->
                prefs(ctx).edit().putString("mode_nuit", choix[i].first).apply()
                // The preference must be written before appliquer, because appliquer reads the
                // mode back from it.
                d.dismiss(); appliquer(ctx)
            }
            .setNegativeButton("Annuler", null)
            .show()
    }
}
