package com.renvorio.deneigepro

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import bouchon.ServeurBouchon
import java.util.UUID
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Banc d'essai commun : le serveur bouchon démarré pour chaque test, et l'attente des réponses. */
abstract class Banc {

    lateinit var serveur: ServeurBouchon
    val app: Application get() = RuntimeEnvironment.getApplication()
    val session get() = Session(app)

    @Before fun demarrerServeur() {
        PositionBus.dernierEnvoi.value = null
        PositionBus.erreur.value = null
        // FileProvider garde les dossiers du premier test ; chaque test a les siens.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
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
    fun ouvrirTournee(): ActivityController<TourneeActivity> {
        permettre()
        val c = Robolectric.buildActivity(TourneeActivity::class.java).setup()
        attendre { (c.get().findViewById<RecyclerView>(R.id.liste).adapter?.itemCount ?: 0) > 0 }
        return c
    }

    /** La ligne [i] de la liste (points ou clients), telle que l'adaptateur la remplit. */
    fun ligne(t: Activity, i: Int): View {
        val liste = t.findViewById<RecyclerView>(R.id.liste)
        @Suppress("UNCHECKED_CAST")
        val a = liste.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return a.createViewHolder(liste, 0).also { a.bindViewHolder(it, i) }.itemView
    }

    fun nombreDeLignes(t: Activity) = t.findViewById<RecyclerView>(R.id.liste).adapter!!.itemCount

    /** Les noms des lignes de la liste, dans l'ordre affiché. */
    fun noms(t: Activity) =
        (0 until nombreDeLignes(t)).map { ligne(t, it).findViewById<TextView>(R.id.nom).text.toString() }

    /** Position GPS donnée au LocationManager de Robolectric. */
    fun position(lat: Double, lon: Double): Location {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(lm).simulateLocation(loc)
        return loc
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

    /** La vue qui porte exactement [texte] sous [racine]. */
    fun vueAvecTexte(racine: View, texte: String): View =
        ArrayList<View>().also { racine.findViewsWithText(it, texte, View.FIND_VIEWS_WITH_TEXT) }
            .single { (it as TextView).text.toString() == texte }

    fun texteDialogue(d: AlertDialog?): String = textes(d?.window?.decorView).joinToString("\n")
}
