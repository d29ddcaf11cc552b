package com.renvorio.deneigepro

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import bouchon.ServeurBouchon
import java.util.UUID
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Banc d'essai commun : le serveur bouchon démarré pour chaque test, et l'attente des réponses. */
abstract class Banc {

    lateinit var serveur: ServeurBouchon
    val app: Application get() = RuntimeEnvironment.getApplication()
    val session get() = Session(app)

    @Before fun demarrerServeur() {
        serveur = ServeurBouchon()
        session.serveur = serveur.adresse
    }

    @After fun arreterServeur() = serveur.arreter()

    /** Session ouverte pour [u], comme après sa connexion. */
    fun connecter(u: ServeurBouchon.Utilisateur) {
        val jeton = UUID.randomUUID().toString()
        serveur.jetons[jeton] = u
        session.jeton = jeton
        session.role = u.role
        session.nomUtilisateur = u.nom
    }

    fun permettre() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)

    /** Écran de tournée ouvert, localisation permise, la liste des points chargée. */
    fun ouvrirTournee(): TourneeActivity {
        permettre()
        val t = Robolectric.buildActivity(TourneeActivity::class.java).setup().get()
        val liste = t.findViewById<RecyclerView>(R.id.liste)
        attendre { (liste.adapter?.itemCount ?: 0) > 0 }
        return t
    }

    /** Fait tourner le fil principal jusqu'à ce que [condition] soit vraie (réponses du serveur). */
    fun attendre(condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Condition jamais remplie")
    }

    /** Dernier dialogue affiché, s'il l'est encore. */
    fun dialogue(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** Tous les textes visibles sous [v]. */
    fun textes(v: View?): List<String> = when {
        v == null || v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { textes(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun texteDialogue(d: AlertDialog?): String = textes(d?.window?.decorView).joinToString("\n")
}
