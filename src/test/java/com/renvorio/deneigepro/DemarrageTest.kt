/*
 * Starts the app as the Android launcher would: the package manager's launch intent must target
 * LoginActivity with the launcher category, and it is then used to open that screen. The visible
 * texts are printed and must include the main labels. The theme's primary color must resolve to
 * the marine color resource.
 */
package com.renvorio.deneigepro

import android.content.Intent
import android.util.TypedValue
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Démarre l'appli comme le lanceur d'Android, contre le serveur bouchon, et imprime les textes de
 * l'écran (l'exemple du README).
 */
@RunWith(RobolectricTestRunner::class)
class DemarrageTest : Banc() {

    @Test fun leLanceurOuvreLaConnexion() {
        val lanceur = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, lanceur.component?.className)
        assertTrue(lanceur.hasCategory(Intent.CATEGORY_LAUNCHER))
        val ecran = Robolectric.buildActivity(LoginActivity::class.java, lanceur).setup().get()

        val vus = textes(ecran.window.decorView)
        println("Serveur : ${session.serveur}")
        vus.forEach { println("  | $it") }
        assertTrue(vus.containsAll(listOf("Déneige Pro", "Se connecter", "Scanner un code QR", "Créer un compte")))
        val couleur = TypedValue()
        // Passing true resolves references, so couleur.data holds the final color value to
        // compare.
        ecran.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, couleur, true)
        assertEquals(ContextCompat.getColor(ecran, R.color.marine), couleur.data)
    }
}
