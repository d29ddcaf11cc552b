/*
 * Drives the tour screen under Robolectric against the test server and session held by the Banc
 * base class. Each test logs the driver in, sets server fields and the device position, opens
 * TourneeActivity, then clicks views, menu items and dialog buttons. It then checks the screen,
 * the server's fields, and the intents or services the app started. Changes the screen shows later
 * are awaited with attendre before any assertion on them.
 */
package com.renvorio.deneigepro

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import java.time.Duration
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

/** L'écran de tournée : liste, carte, début et fin de tournée, partage de position, navigation. */
@RunWith(RobolectricTestRunner::class)
class TourneeTest : Banc() {

    /**
     * Reads a TextView's text as a String, so the assertions compare plain strings and not
     * CharSequence.
     */
    private fun TourneeActivity.texte(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * From 46.81, -71.21, Famille Bouchard (46.8105, -71.2095) is about 70 m away and Sophie Côté
     * about 450 m, so Bouchard leads. Résidence Lemieux, seeded without coordinates, comes last.
     */
    @Test fun listeTrieeParDistanceFaitsEstompesEtHorsLigne() {
        connecter(serveur.chauffeur)
        serveur.points[1].fait = true
        position(46.81, -71.21)
        val t = ouvrirTournee().get()
        attendre { noms(t).first() == "Famille Bouchard" }
        assertEquals(listOf("Famille Bouchard", "Sophie Côté", "Jean Roy", "Garage Pelletier", "Condo Laurier",
            "Condo Laurier (arrière)", "Résidence Lemieux"), noms(t))
        // Index 1 is Sophie Côté, the point marked done through points[1] above.
        val faite = ligne(t, 1)
        assertEquals(0.6f, faite.alpha)
        assertEquals("✓ fait", faite.findViewById<TextView>(R.id.fait).text.toString())

        shadowOf(t).clickMenuItem(R.id.action_masquer_faits)
        assertFalse("Sophie Côté" in noms(t))
        // Hiding done rows leaves 7 − 1 = 6.
        assertEquals(6, nombreDeLignes(t))

        // Sans réseau, la dernière liste complète revient, avec son heure.
        serveur.arreter()
        // This second opening must fall back to the list stored by the first one, so the earlier
        // online opening has to come before arreter.
        val horsLigne = ouvrirTournee().get()
        assertTrue(horsLigne.texte(R.id.etat).contains("📴 hors ligne : liste de "))
    }

    /**
     * There are 6 markers for 7 points because Résidence Lemieux has no position. Keying markers
     * by title works because Condo Laurier and its rear point have different names.
     */
    @Test fun vueCarteUnMarqueurParPointPlaceSelonSonEtat() {
        connecter(serveur.chauffeur)
        serveur.points[0].fait = true
        val t = ouvrirTournee().get()
        shadowOf(t).clickMenuItem(R.id.action_vue)
        val carte = t.findViewById<MapView>(R.id.carte)
        assertEquals(View.VISIBLE, carte.visibility)
        assertEquals(View.GONE, t.findViewById<View>(R.id.liste).visibility)
        val marqueurs = carte.overlays.filterIsInstance<Marker>().associateBy { it.title }
        assertEquals(6, marqueurs.size)
        // A done point (Bouchard, points[0]) must get a different icon from one still to do.
        assertNotSame(marqueurs["Famille Bouchard"]!!.icon, marqueurs["Sophie Côté"]!!.icon)
        // assertSame requires one shared icon object for points still to do, even though Jean
        // Roy's seeded position is approximate.
        assertSame(marqueurs["Sophie Côté"]!!.icon, marqueurs["Jean Roy"]!!.icon)
    }

    @Test fun commencerPuisTerminerLaTournee() {
        connecter(serveur.chauffeur)
        val t = ouvrirTournee().get()
        t.findViewById<View>(R.id.commencer).performClick()
        attendre { dialogue() != null }
        assertTrue(texteDialogue(dialogue()).contains("Commencer une nouvelle tournée ?"))
        dialogue()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendre { session.enTournee }
        assertTrue(serveur.chauffeur.enTournee)
        // Beginning the tour must start PositionService, and ending it must stop that same
        // service.
        assertEquals(PositionService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        attendre { t.texte(R.id.tournee_texte).startsWith("Tournée en cours") }
        // Nothing is marked done, so all 7 points remain.
        assertEquals("0 sur 7 faits · reste 7", t.texte(R.id.progression_texte))
        assertTrue(t.texte(R.id.etat).contains("partage de position actif"))

        t.findViewById<View>(R.id.terminer).performClick()
        // With no point done, the reminder counts all 7 clients.
        assertTrue(texteDialogue(dialogue()).contains("Il reste 7 client(s) à faire."))
        dialogue()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendre { !session.enTournee }
        assertFalse(serveur.chauffeur.enTournee)
        assertEquals(PositionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals("Aucune tournée en cours", t.texte(R.id.tournee_texte))
    }

    /**
     * With debut set and 1 of 7 points done, the server does not propose a fresh tour, so the
     * dialog is a list whose first choice continues the current one.
     */
    @Test fun dialogueDeDebutSelonLEtatDuServeur() {
        connecter(serveur.chauffeur)
        serveur.debut = "2026-12-17T10:00:00Z"
        serveur.points[0].fait = true
        val t = ouvrirTournee().get()
        t.findViewById<View>(R.id.commencer).performClick()
        attendre { dialogue() != null }
        // Une tournée entamée : continuer (sans tout remettre à faire) ou recommencer.
        val d = dialogue()!!
        assertEquals("Continuer la tournée en cours (1 sur 7 faits)", d.listView.adapter.getItem(0))
        d.listView.performItemClick(d.listView, 0, 0)
        attendre { session.enTournee }
        // Continuing must keep the done flag. Only a fresh tour clears the points.
        assertTrue(serveur.points[0].fait)

        // Un autre chauffeur est en tournée, rien n'est fait : on la rejoint.
        serveur.points[0].fait = false
        // Clearing this driver's flags on both sides leaves the owner as the only driver on tour,
        // so the dialog reports 1 driver.
        serveur.proprietaire.enTournee = true
        session.enTournee = false
        serveur.chauffeur.enTournee = false
        t.findViewById<View>(R.id.commencer).performClick()
        // The wait compares identity with the first dialog, so it ends only when a new dialog is
        // showing.
        attendre { dialogue() !== d && dialogue() != null }
        assertTrue(texteDialogue(dialogue()).contains("Vous rejoignez la tournée en cours (1 chauffeur(s))."))
    }

    @Test fun partageDePositionPendantLaTournee() {
        connecter(serveur.chauffeur)
        serveur.chauffeur.enTournee = true
        session.enTournee = true
        val t = ouvrirTournee().get()
        // The tour is already marked running on both sides before the screen opens, so no begin
        // click starts the service and the test creates it directly.
        val service = Robolectric.buildService(PositionService::class.java).create().startCommand(0, 1)
        serveur.points[0].fait = true
        // This position is about 13 m from Famille Bouchard, which is done on the server. Row 0
        // must then show it as done.
        position(46.8104, -71.2096)
        attendre { PositionBus.dernierEnvoi.value != null }
        assertEquals(46.8104, serveur.chauffeur.lat!!, 1e-6)
        attendre { t.texte(R.id.etat).contains("position partagée à ") }
        assertEquals("✓ fait", ligne(t, 0).findViewById<TextView>(R.id.fait).text.toString())

        // Session expirée côté serveur : retour à la connexion.
        serveur.jetons.clear()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        position(46.8120, -71.2150)
        attendre { t.isFinishing }
        val login = shadowOf(t).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertEquals("Votre session a expiré. Veuillez vous reconnecter.", login.getStringExtra(LoginActivity.EXTRA_MESSAGE))
        // The service was built by the test, so the test destroys it.
        service.destroy()
    }

    @Test fun naviguerVersUnArretEtRouvrirSaFicheAuRetour() {
        // Registering a package with this name makes Google Maps appear as a navigation choice.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.maps" })
        connecter(serveur.chauffeur)
        serveur.chauffeur.enTournee = true
        session.enTournee = true
        position(46.81, -71.21)
        val ecran = ouvrirTournee()
        val t = ecran.get()
        shadowOf(t).clickMenuItem(R.id.action_navigation)
        val choix = dialogue()!!
        assertEquals("Google Maps", choix.listView.adapter.getItem(0))
        choix.listView.performItemClick(choix.listView, 0, 0)
        assertEquals(Navigation.GOOGLE, session.appliNavigation)

        // Row 0 is Famille Bouchard, the nearest point to 46.81, -71.21.
        ligne(t, 0).performClick()
        val fiche = ShadowDialog.getLatestDialog()
        fiche.findViewById<View>(R.id.naviguer).performClick()
        val guidage = shadowOf(t).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, guidage.action)
        assertEquals("com.google.android.apps.maps", guidage.`package`)
        // The target is Bouchard's stored coordinates, not the device position.
        assertEquals("google.navigation:q=46.8105,-71.2095", guidage.dataString)

        // De retour sur l'écran, la fiche de l'arrêt guidé se rouvre.
        fiche.dismiss()
        // Pausing and resuming stands in for coming back from the navigation app.
        ecran.pause().resume()
        val rouverte = ShadowDialog.getLatestDialog()
        assertTrue(rouverte.isShowing)
        assertEquals("Famille Bouchard", rouverte.findViewById<TextView>(R.id.nom).text.toString())

        t.findViewById<View>(R.id.tournee).performClick()
        val itineraire = shadowOf(t).nextStartedActivity
        assertTrue(itineraire.dataString!!.startsWith("https://www.google.com/maps/dir/?api=1"))
        // Les 7 arrêts restants : 6 étapes, puis la destination.
        assertEquals(6, itineraire.dataString!!.substringAfter("waypoints=").split("%7C").size)
    }
}
