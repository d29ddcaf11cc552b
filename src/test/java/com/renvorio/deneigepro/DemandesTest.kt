/*
 * Checks the owner's menu entry for pending add requests and accepting one, and that a chauffeur
 * does not see that entry. The entry's title carries the count the stub reports, so the test waits
 * for it once the route screen has loaded.
 */
package com.renvorio.deneigepro

import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Les demandes d'ajout, pour le propriétaire. */
@RunWith(RobolectricTestRunner::class)
class DemandesTest : Banc() {

    @Test fun accepterUneDemande() {
        connecter(serveur.proprietaire)
        val t = ouvrirTournee().get()
        val menu = t.findViewById<Toolbar>(R.id.barre).menu
        // The stub holds one pending request, so the title changes once that count arrives.
        attendre { menu.findItem(R.id.action_demandes)?.title == "Demandes (1)" }
        assertTrue(menu.findItem(R.id.action_demandes).isVisible)
        shadowOf(t).clickMenuItem(R.id.action_demandes)
        assertEquals(DemandesActivity::class.java.name, shadowOf(t).nextStartedActivity.component?.className)

        // Robolectric only records the started intent, so the requests screen is built separately.
        val a = Robolectric.buildActivity(DemandesActivity::class.java).setup().get()
        attendre { textes(a.window.decorView).any { it.startsWith("Ajouter Marc Fortin") } }
        vueAvecTexte(a.window.decorView, "Accepter").performClick()
        attendre { textes(a.window.decorView).contains(a.getString(R.string.aucune_demande)) }
        assertTrue(serveur.demandes.isEmpty())
        assertTrue(serveur.clients.any { it.nom == "Marc Fortin" })
        // Accepting removes the request on the stub, creates the client and brings the session's
        // counter to zero.
        assertEquals(0, session.nbDemandes)
    }

    @Test fun leMenuDesDemandesEstReserveAuProprietaire() {
        connecter(serveur.chauffeur)
        val t = ouvrirTournee().get()
        // Idling first lets any menu update queued by the load run before the visibility check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(t.findViewById<Toolbar>(R.id.barre).menu.findItem(R.id.action_demandes).isVisible)
    }
}
