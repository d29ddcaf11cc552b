/*
 * Tests what a user can do on a stop from the route screen, and the offline queue behind it.
 * Clicking a row opens the stop's sheet, whose buttons open AlertDialogs; their positive button
 * sends to the stub, and a follow-up dialog reports the outcome. Camera, speech recognition and
 * the map picker are faked: the test takes the intent the screen started and returns a result
 * through Robolectric's shadow. Offline cases stop the stub and check FileAttente and the row
 * markers, then restart a stub on the same port so the queue can drain.
 */
package com.renvorio.deneigepro

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import bouchon.ServeurBouchon
import com.google.android.material.chip.ChipGroup
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Les actions d'un arrêt : fiche, fait, pas fait, message, dictée, appel, position ; la file hors ligne. */
@RunWith(RobolectricTestRunner::class)
class PointTest : Banc() {

    /**
     * Relies on the row click showing the sheet synchronously; the latest dialog Robolectric
     * recorded is returned, whatever its type.
     */
    private fun fiche(t: TourneeActivity, i: Int): Dialog {
        ligne(t, i).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Some action dialogs appear only after a reply, hence the wait; dialogue() then gives the
     * latest AlertDialog still showing.
     */
    private fun action(t: TourneeActivity, i: Int, bouton: Int): AlertDialog {
        fiche(t, i).findViewById<View>(bouton).performClick()
        attendre { dialogue() != null }
        return dialogue()!!
    }

    /** L'appareil photo de Robolectric « prend » une photo dans le fichier demandé. */
    private fun photographier(t: TourneeActivity, d: AlertDialog) {
        d.findViewById<View>(R.id.photo)!!.performClick()
        val prise = shadowOf(t).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, prise.intent.action)
        // The uri handed to the camera ends with the file's name. The test writes a 40×30 JPEG
        // under cacheDir/photos with that name, then returns RESULT_OK with no data.
        val uri = prise.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(File(app.cacheDir, "photos"), uri.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(t).receiveResult(prise.intent, Activity.RESULT_OK, null)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.apercu_bloc)!!.visibility)
    }

    private fun Dialog.texte(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Puts the user in a running route on both sides: the stub's flags and start time, the session
     * flag, and a simulated device position.
     */
    private fun enTournee(u: ServeurBouchon.Utilisateur) {
        connecter(u)
        u.enTournee = true
        serveur.debut = "2026-12-17T10:00:00Z"
        session.enTournee = true
        position(46.81, -71.21)
    }

    @Test fun laFicheMontreLePointEtSesActions() {
        connecter(serveur.chauffeur)
        position(46.81, -71.21)
        val t = ouvrirTournee().get()
        val f = fiche(t, 0)
        assertEquals("Famille Bouchard", f.texte(R.id.nom))
        assertEquals("1250 rue des Érables, Québec", f.texte(R.id.adresse))
        assertTrue(f.texte(R.id.infos).contains("À faire"))
        assertEquals("Attention au muret à gauche de l'entrée.", f.texte(R.id.consignes))
        assertEquals(View.VISIBLE, f.findViewById<View>(R.id.fiche).visibility)
        // Corriger la position est réservé au propriétaire.
        assertEquals(View.GONE, f.findViewById<View>(R.id.placer).visibility)
    }

    @Test fun marquerFaitAvecNoteEtPhotoPuisLeProchain() {
        enTournee(serveur.chauffeur)
        val t = ouvrirTournee().get()
        val d = action(t, 0, R.id.fait)
        d.findViewById<EditText>(R.id.note)!!.setText("Entrée et trottoir")
        photographier(t, d)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waiting for a showing dialog other than d means the follow-up summary has replaced the
        // action dialog.
        attendre { dialogue() !== d && dialogue() != null }
        val passage = serveur.passages.single()
        assertEquals("Entrée et trottoir", passage.note)
        assertNotNull(passage.photo)
        assertTrue(serveur.points[0].fait)
        val suite = texteDialogue(dialogue())
        assertTrue(suite.contains("Avis envoyé : Famille Bouchard (SMS)."))
        // One stop done out of the stub's seven gives 1/7 ≈ 14.3 %, shown as 14 %.
        assertTrue(suite.contains("Tournée : 1 sur 7 faits (14 %)"))
        assertTrue(suite.contains("Prochain : Sophie Côté"))
        assertEquals("✓ fait", ligne(t, 0).findViewById<TextView>(R.id.fait).text.toString())
    }

    @Test fun horsLigneLesPassagesAttendentPuisPartent() {
        connecter(serveur.chauffeur)
        position(46.81, -71.21)
        val t = ouvrirTournee().get()
        // The port is kept so that a new stub can listen later at the address the session still
        // uses.
        val port = serveur.adresse.substringAfterLast(":").toInt()
        serveur.arreter()

        val d = action(t, 0, R.id.fait)
        photographier(t, d)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendre { FileAttente.liste(app).size == 1 }
        // With the stub down, the passage goes into FileAttente with its photo, and a toast says
        // it was kept.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Pas de réseau : le passage est gardé"))
        // The hourglass marks a row whose passage is still waiting in the queue.
        assertEquals("✓ fait ⏳", ligne(t, 0).findViewById<TextView>(R.id.fait).text.toString())

        val s = action(t, 1, R.id.signaler)
        // The second reason is picked here; the stub later receives it as "acces_bloque".
        s.findViewById<RadioGroup>(R.id.raisons)!!.getChildAt(1).performClick()
        s.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendre { FileAttente.liste(app).size == 2 }
        assertEquals("⚠ pas fait ⏳", ligne(t, 1).findViewById<TextView>(R.id.fait).text.toString())

        // Le réseau revient : le prochain chargement envoie la file, photo comprise.
        serveur = ServeurBouchon(port)
        // A fresh stub starts with an empty token map, so the session's token is registered again
        // for the chauffeur.
        serveur.jetons[session.jeton!!] = serveur.chauffeur
        // Refreshing reloads the list, and that load sends the queue first.
        t.findViewById<View>(R.id.actualiser).performClick()
        attendre { FileAttente.liste(app).isEmpty() }
        assertNotNull(serveur.passages.single { it.point.id == 1 }.photo)
        assertEquals("acces_bloque", serveur.passages.single { it.pasFait }.raison)
        // Once the queue is sent, the row loses the hourglass.
        attendre { ligne(t, 0).findViewById<TextView>(R.id.fait).text.toString() == "✓ fait" }
    }

    @Test fun unPassageRefuseParLeServeurQuitteLaFileEtEstMontre() {
        connecter(serveur.chauffeur)
        runBlocking {
            // Point id 999 does not exist on the stub, so this entry is refused when sent.
            FileAttente.ajouter(app, FileAttente.Envoi("c9", "fait", 999, "Point disparu",
                FileAttente.maintenant(), "", null, null), null)
        }
        ouvrirTournee()
        // Opening the route sends the queue. A refused entry is removed rather than kept for a
        // retry, and a dialog lists it with the server's reason.
        assertTrue(FileAttente.liste(app).isEmpty())
        val refus = texteDialogue(dialogue())
        assertTrue(refus.contains("Passages refusés par le serveur"))
        assertTrue(refus.contains("Point disparu : Point introuvable."))
    }

    @Test fun laFileEffaceePendantUnEnvoiResteVide() {
        connecter(serveur.chauffeur)
        runBlocking {
            for (id in 1..2) FileAttente.ajouter(app, FileAttente.Envoi("c$id", "fait", id, "Point $id",
                FileAttente.maintenant(), "", null, null), null)
        }
        // The test holds the stub object's monitor. attendre then waits until some thread is
        // BLOCKED with a ServeurBouchon frame on its stack, which marks the first upload as stuck
        // inside the stub.
        val envoi = synchronized(serveur) {
            // Le serveur retient le premier envoi pendant qu'on efface la file (déconnexion),
            // puis le réseau tombe avant le second.
            val envoi = CoroutineScope(Dispatchers.IO).async { FileAttente.envoyer(app) }
            attendre { Thread.getAllStackTraces().any { (fil, pile) ->
                fil.state == Thread.State.BLOCKED && pile.any { "ServeurBouchon" in it.className } } }
            FileAttente.effacer(app)
            // ServerSocket(0) takes a free port and closes it at once, so the session now points
            // where nothing listens and the second upload cannot connect.
            session.serveur = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
            envoi
        }
        // Leaving the synchronized block lets the first upload go on; the test then waits for the
        // whole send.
        runBlocking { envoi.await() }
        // The send in flight must not put back the entries erased meanwhile, and the pending
        // counter ends at zero.
        assertTrue(FileAttente.liste(app).isEmpty())
        assertEquals(0, FileAttente.enAttente.value)
    }

    @Test fun signalerPasFaitPuisPrevenirLeClient() {
        connecter(serveur.chauffeur)
        position(46.81, -71.21)
        val t = ouvrirTournee().get()
        val d = action(t, 0, R.id.signaler)
        val vehicule = d.findViewById<RadioGroup>(R.id.raisons)!!.getChildAt(0) as RadioButton
        // The first reason button carries the vehicle label, which matches the raison code
        // "vehicule".
        assertEquals("Véhicule dans l'entrée", vehicule.text.toString())
        vehicule.performClick()
        d.findViewById<EditText>(R.id.note)!!.setText("Camion garé")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendre { dialogue() !== d && dialogue() != null }
        // The reason is stored on the stub's point, while the note goes on the passage record.
        assertEquals("vehicule", serveur.points[0].signale!!.getString("raison"))
        assertEquals("Camion garé", serveur.passages.single().note)
        assertEquals("⚠ pas fait", ligne(t, 0).findViewById<TextView>(R.id.fait).text.toString())

        val prevenir = dialogue()!!
        assertTrue(texteDialogue(prevenir).contains("Prévenir le client ?"))
        // Accepting the prompt opens the message dialog prefilled with the text
        // Raisons.messageClient gives for that reason.
        prevenir.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendre { dialogue() !== prevenir && dialogue() != null }
        assertEquals(Raisons.messageClient("vehicule"), dialogue()!!.findViewById<EditText>(R.id.texte)!!.text.toString())
    }

    @Test fun messageAuClient() {
        connecter(serveur.chauffeur)
        position(46.81, -71.21)
        val t = ouvrirTournee().get()
        val d = action(t, 0, R.id.message)
        val modeles = d.findViewById<ChipGroup>(R.id.modeles)!!
        // The three templates come from the stub, so the test waits for their chips.
        attendre { modeles.childCount == 3 }
        val envoyer = d.getButton(AlertDialog.BUTTON_POSITIVE)
        envoyer.performClick()
        // Sending with no text and no template sets an error on the field instead of sending.
        assertEquals("Écrivez un message ou choisissez un modèle.", d.findViewById<EditText>(R.id.texte)!!.error)
        modeles.getChildAt(0).performClick()
        d.findViewById<View>(R.id.canal_sms)!!.performClick()
        envoyer.performClick()
        attendre { dialogue() !== d && dialogue() != null }
        // The result dialog reports each channel. The stub got one SMS whose text is its first
        // template.
        assertTrue(texteDialogue(dialogue()).contains("SMS : ✓ envoyé"))
        val m = serveur.messages.single()
        assertEquals("sms" to ServeurBouchon.MODELES[0], m.canal to m.texte)

        // Jean Roy n'accepte ni SMS ni courriel : avertissement, pas d'envoi.
        dialogue()!!.dismiss()
        val roy = action(t, 2, R.id.message)
        assertEquals(View.VISIBLE, roy.findViewById<View>(R.id.avertissement)!!.visibility)
        assertFalse(roy.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
    }

    @Test fun dicteeInterpreteeParLeServeur() {
        connecter(serveur.chauffeur)
        position(46.81, -71.21)
        val t = ouvrirTournee().get()
        // Dictation runs only once the session says the server's interpretation is enabled.
        attendre { session.dicteeIa }
        fun dicter(phrase: String): AlertDialog {
            fiche(t, 0).findViewById<View>(R.id.dicter).performClick()
            val reco = shadowOf(t).nextStartedActivityForResult
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, reco.intent.action)
            val avant = dialogue()
            shadowOf(t).receiveResult(reco.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(phrase)))
            // While the phrase is being read, the dialog shows a progress text. Waiting for a new
            // dialog without it yields the interpreted result, which is dismissed before returning
            // but whose views can still be read.
            attendre { dialogue() != null && dialogue() !== avant && !texteDialogue(dialogue()).contains("L'IA lit") }
            return dialogue()!!.also { it.dismiss() }
        }
        val fait = dicter("C'est fait, entrée dégagée")
        assertEquals("C'est fait, entrée dégagée", fait.findViewById<EditText>(R.id.note)!!.text.toString())
        // A done phrase opens the done dialog, with the phrase as the note and a help line naming
        // the chosen action.
        assertTrue(fait.findViewById<TextView>(R.id.aide)!!.text.startsWith("🎤 Marquer fait"))

        val pasFait = dicter("Pas pu, une voiture bloque")
        val coche = pasFait.findViewById<RadioGroup>(R.id.raisons)!!.checkedRadioButtonId
        // A phrase about a blocking car preselects the vehicle reason.
        assertEquals("Véhicule dans l'entrée", pasFait.findViewById<RadioButton>(coche)!!.text.toString())

        assertTrue(texteDialogue(dicter("Bonjour tout le monde")).contains("Dictée non comprise"))
    }

    @Test fun appelerLeClient() {
        connecter(serveur.chauffeur)
        position(46.81, -71.21)
        val t = ouvrirTournee().get()
        fiche(t, 0).findViewById<View>(R.id.appeler).performClick()
        val appel = shadowOf(t).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, appel.action)
        // The dial intent carries the first client's number unchanged, spaces included.
        assertEquals("tel:418 555-0101", appel.dataString)
    }

    @Test fun corrigerLaPositionDUnPoint() {
        connecter(serveur.proprietaire)
        position(46.81, -71.21)
        val t = ouvrirTournee().get()
        // The stop to correct is the last row before the change.
        val lemieux = nombreDeLignes(t) - 1
        fiche(t, lemieux).findViewById<View>(R.id.placer).performClick()
        // Robolectric does not run the picker started for a result, so the test builds
        // PlacerActivity from that same intent.
        val demande = shadowOf(t).nextStartedActivityForResult
        val placer = Robolectric.buildActivity(PlacerActivity::class.java, demande.intent).setup().get()
        placer.findViewById<MapView>(R.id.carte).controller.setCenter(GeoPoint(46.8101, -71.2101))
        placer.findViewById<View>(R.id.placer).performClick()
        // Placing asks for confirmation; accepting sends the map center to the stub and closes the
        // picker.
        dialogue()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendre { placer.isFinishing }
        val lieu = serveur.points.single { it.nom == "Résidence Lemieux" }
        assertEquals(46.8101, lieu.lat!!, 1e-4)
        assertEquals(-71.2101, lieu.lon!!, 1e-4)

        // Feeding the picker's result code back makes the route screen reload. The corrected stop
        // then shows first, its new coordinates lying 0.0001° from the simulated position on each
        // axis.
        shadowOf(t).receiveResult(demande.intent, shadowOf(placer).resultCode, null)
        attendre { ligne(t, 0).findViewById<TextView>(R.id.nom).text.toString() == "Résidence Lemieux" }
    }
}
