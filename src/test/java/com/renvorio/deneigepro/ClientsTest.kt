/*
 * Exercises the client screens against the stub server from Banc: the directory with its search
 * box and filter, a client's detail with passages, photo and messages, editing that detail, and
 * creating a new client. Each test logs a stub user in with connecter, builds the activity through
 * Robolectric, then polls with attendre, since server replies arrive on other threads and only
 * reach the views once the main looper runs. When a test needs extra passages or messages, it
 * changes the stub's data before the screen opens. Afterwards it reads the stub back to check what
 * the app sent.
 */
package com.renvorio.deneigepro

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import bouchon.ServeurBouchon
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Les clients : annuaire, fiche (et modification), nouveau client. */
@RunWith(RobolectricTestRunner::class)
class ClientsTest : Banc() {

    /**
     * setup() drives the activity through create, start and resume before returning it, but its
     * content still loads in the background, so callers wait on the layout before asserting.
     */
    private fun fiche(id: Int) =
        Robolectric.buildActivity(ClientActivity::class.java, Intent().putExtra("client_id", id)).setup().get()

    @Test fun annuaireRechercheFiltreEtOuverture() {
        connecter(serveur.proprietaire)
        val a = Robolectric.buildActivity(ClientsActivity::class.java).setup().get()
        // The owner starts with all six stub clients listed, and the counter shows the listed
        // number over the total.
        attendre { noms(a).size == 6 }
        assertEquals("6 sur 6 client(s)", a.findViewById<TextView>(R.id.compte).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.nouveau).visibility)

        a.findViewById<EditText>(R.id.recherche).setText("laurier")
        // idleFor advances the paused main looper clock by 300 ms and runs what the text change
        // scheduled in that span, so a delayed search gets its turn before attendre polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The lowercase query matches a mixed-case name.
        attendre { noms(a) == listOf("Condo Laurier") }

        a.findViewById<EditText>(R.id.recherche).setText("")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // With the query cleared, the filter toggle alone narrows the list to these two rows, in
        // this order.
        a.findViewById<View>(R.id.filtre_position).performClick()
        attendre { noms(a) == listOf("Jean Roy", "Résidence Lemieux") }

        a.findViewById<EditText>(R.id.recherche).setText("zzz")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // A query with no match shows the empty-state view and its message instead of rows.
        attendre { a.findViewById<View>(R.id.vide).visibility == View.VISIBLE }
        assertEquals("Aucun client ne correspond.", a.findViewById<TextView>(R.id.vide).text.toString())

        a.findViewById<EditText>(R.id.recherche).setText("roy")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        attendre { noms(a) == listOf("Jean Roy") }
        ligne(a, 0).performClick()
        // The started intent carries the clicked client's id; the 0 default would only come back
        // if the extra were missing.
        assertEquals(4, shadowOf(a).nextStartedActivity.getIntExtra("client_id", 0))
    }

    @Test fun ficheDuClientAvecPassagesPhotosEtMessages() {
        connecter(serveur.chauffeur)
        val bouchard = serveur.clients[0]
        bouchard.facturationAutre = true
        bouchard.facturationNom = "Gestion Bouchard inc."
        // A real 20×20 JPEG is encoded so the app has bytes it can decode. The second passage has
        // no photo, which is why exactly one ImageView is expected below.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        serveur.passages += ServeurBouchon.Passage(900, serveur.points[0], "2026-12-16T08:00:00Z", "Luc Tremblay",
            "Entrée faite", jpeg)
        serveur.passages += ServeurBouchon.Passage(901, serveur.points[0], "2026-12-17T08:00:00Z", "Luc Tremblay",
            "", null, pasFait = true, raison = "vehicule")
        serveur.messages += ServeurBouchon.Message(bouchard, "2026-12-17T08:05:00Z", "courriel", "Luc Tremblay",
            "Véhicule dans l'entrée", "echec")

        val a = fiche(1)
        val contenu = a.findViewById<LinearLayout>(R.id.contenu)
        // More than two children means the sections built from the server's reply have been
        // appended.
        attendre { contenu.childCount > 2 }
        val tout = textes(contenu).joinToString("\n")
        assertTrue(tout.contains("☎ 418 555-0101"))
        assertTrue(tout.contains("Facturation : Gestion Bouchard inc."))
        assertTrue(tout.contains("Passages (2)"))
        // The passage stored with raison "vehicule" shows its readable label, and the message
        // status "echec" shows as a cross mark.
        assertTrue(tout.contains("⚠ pas fait : Véhicule dans l'entrée"))
        assertTrue(tout.contains("✗ échec"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.appeler).visibility)

        val vignette = (0 until contenu.childCount).map(contenu::getChildAt).filterIsInstance<ImageView>().single()
        // The thumbnail's image is set asynchronously, so the click waits until a drawable exists.
        attendre { vignette.drawable != null }
        vignette.performClick()
        attendre { dialogue() != null }
        assertTrue(texteDialogue(dialogue()).contains("Photo du passage"))
        // Un chauffeur ne modifie pas la fiche.
        assertFalse(a.findViewById<Toolbar>(R.id.barre).menu.findItem(R.id.action_modifier).isVisible)
    }

    @Test fun modifierLaFiche() {
        connecter(serveur.proprietaire)
        val a = fiche(2)
        attendre { a.findViewById<LinearLayout>(R.id.contenu).childCount > 2 }
        shadowOf(a).clickMenuItem(R.id.action_modifier)
        val d = dialogue()!!
        assertTrue(textes(d.window!!.decorView).contains("Sophie Côté"))
        // The mobile field is found by its current value, which exactly one view in the dialog
        // must hold.
        val mobile = vueAvecTexte(d.window!!.decorView, "418 555-0102") as EditText
        mobile.setText("418 555-0999")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Two waits: first the stub records the new number, then the screen reloads and shows it.
        attendre { serveur.clients[1].mobile == "418 555-0999" }
        attendre { a.findViewById<TextView>(R.id.details).text.contains("☎ 418 555-0999") }
    }

    @Test fun nouveauClient() {
        connecter(serveur.proprietaire)
        permettre()
        val a = Robolectric.buildActivity(NouveauClientActivity::class.java).setup().get()
        val nom = a.findViewById<EditText>(R.id.nom)
        val mobile = a.findViewById<EditText>(R.id.mobile)
        a.findViewById<View>(R.id.enregistrer).performClick()
        // Checked without waiting, so the name check runs right on the click.
        assertEquals("Le nom est requis.", nom.error)

        nom.setText("Chalet Morin")
        mobile.setText("555-12")
        position(46.8106, -71.2096)
        // permettre above lets the location read succeed; the button turns the simulated position
        // into the stub's address text.
        a.findViewById<View>(R.id.ici).performClick()
        val adresse = a.findViewById<EditText>(R.id.adresse)
        attendre { adresse.text.toString() == "1250 rue des Érables, Québec" }
        a.findViewById<View>(R.id.enregistrer).performClick()
        // With a valid name, the six-character number is rejected and the error moves to the
        // mobile field.
        assertNotNull(mobile.error)

        mobile.setText("418 555-0199")
        a.findViewById<View>(R.id.enregistrer).performClick()
        // A valid save finishes the screen and opens the new client's detail, using the id the
        // stub assigned.
        attendre { a.isFinishing }
        val cree = serveur.clients.last()
        assertEquals("Chalet Morin", cree.nom)
        // The new point keeps the simulated latitude, within 1e-6.
        assertEquals(46.8106, serveur.points.last().lat!!, 1e-6)
        assertEquals(cree.id, shadowOf(a).nextStartedActivity.getIntExtra("client_id", 0))
    }
}
