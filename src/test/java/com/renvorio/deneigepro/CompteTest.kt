/*
 * Covers the login screen and account actions: password login, server address normalization, QR
 * code and link login, the signup page, keeping a night-mode choice, account deletion and logout
 * with or without network. Login tests drive LoginActivity, then check the shared Session and the
 * stub's jetons map, where the issued token must point to the very same stub user object. Tests
 * that start logged in use connecter and ouvrirTournee from Banc, then trigger menu items through
 * Robolectric's shadow activity.
 */
package com.renvorio.deneigepro

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Le compte : connexion (mot de passe, lien ou QR), création, mode nuit, suppression, déconnexion. */
@RunWith(RobolectricTestRunner::class)
class CompteTest : Banc() {

    /**
     * With no argument, the screen opens without a link; the link test passes an ACTION_VIEW
     * intent instead.
     */
    private fun login(intent: Intent? = null) =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun LoginActivity.erreur() = findViewById<TextView>(R.id.erreur).text.toString()

    /**
     * nextStartedActivity takes the next intent off Robolectric's record of started activities, so
     * this gives null when the screen launched nothing and otherwise the launched class name.
     */
    private fun LoginActivity.suite() = shadowOf(this).nextStartedActivity?.component?.className

    @Test fun connexionParMotDePasse() {
        val a = login()
        val bloc = a.findViewById<View>(R.id.serveur_bloc)
        // Serveur autre que celui par défaut : le champ est déplié ; la bascule le replie.
        assertEquals(View.VISIBLE, bloc.visibility)
        a.findViewById<View>(R.id.serveur_bascule).performClick()
        assertEquals(View.GONE, bloc.visibility)

        a.findViewById<TextInputEditText>(R.id.courriel).setText(serveur.chauffeur.courriel)
        a.findViewById<View>(R.id.connexion).performClick()
        // The error is read right after the click with no wait, so the missing password is caught
        // before any server call.
        assertEquals("Entrez votre courriel et votre mot de passe.", a.erreur())

        a.findViewById<TextInputEditText>(R.id.mot_de_passe).setText("mauvais")
        a.findViewById<View>(R.id.connexion).performClick()
        // A wrong password needs a round trip, so the test waits for the server's error text and
        // then checks that no session was stored.
        attendre { a.erreur() == "Courriel ou mot de passe incorrect." }
        assertFalse(session.connecte)

        a.findViewById<TextInputEditText>(R.id.mot_de_passe).setText(serveur.chauffeur.motDePasse)
        a.findViewById<View>(R.id.connexion).performClick()
        attendre { a.isFinishing }
        assertEquals(TourneeActivity::class.java.name, a.suite())
        // === compares identity: the stored token must map to the exact stub user instance, not
        // just an equal one.
        assertTrue(serveur.jetons[session.jeton] === serveur.chauffeur)
        // The stub chauffeur's role string is copied into the session as is.
        assertEquals("employe", session.role)
    }

    @Test fun serveurNormalise() {
        // A blank entry falls back to the default address. A bare host loses its spaces and
        // trailing slash and gets the https scheme, while an explicit http scheme and port are
        // kept.
        assertEquals("https://serveur.example", Session.normaliserServeur("  "))
        assertEquals("https://neige.example", Session.normaliserServeur(" neige.example/ "))
        assertEquals("http://127.0.0.1:8080", Session.normaliserServeur("http://127.0.0.1:8080/"))
        session.serveur = "neige.example/"
        // The session setter applies the same normalization, so reading the value back gives the
        // cleaned form.
        assertEquals("https://neige.example", session.serveur)
    }

    @Test fun connexionParCodeQr() {
        val a = login()
        a.findViewById<View>(R.id.scanner_qr).performClick()
        // The scanner is started for a result, and its intent is reused for both fake replies
        // below.
        val scan = shadowOf(a).nextStartedActivityForResult
        // Un code QR d'un autre serveur est refusé.
        shadowOf(a).receiveResult(scan.intent, android.app.Activity.RESULT_OK, Intent()
            .putExtra(Intents.Scan.RESULT, "deneigepro://connexion?serveur=https://ailleurs.example&code=${serveur.chauffeur.code}"))
        assertEquals("Ce code QR n'est pas un code de connexion Déneige Pro.", a.erreur())

        // The same code carrying the stub's own address is accepted and logs the chauffeur in.
        shadowOf(a).receiveResult(scan.intent, android.app.Activity.RESULT_OK, Intent()
            .putExtra(Intents.Scan.RESULT, "deneigepro://connexion?serveur=${serveur.adresse}&code=${serveur.chauffeur.code}"))
        attendre { a.isFinishing }
        assertEquals(TourneeActivity::class.java.name, a.suite())
        assertTrue(serveur.jetons[session.jeton] === serveur.chauffeur)
    }

    @Test fun lienRecuDemandeAvantDeChangerDeCompte() {
        connecter(serveur.proprietaire)
        val lien = Uri.parse("${serveur.adresse}/app/connexion?code=${serveur.chauffeur.code}")
        val a = login(Intent(Intent.ACTION_VIEW, lien))
        // Because a session already exists, the link does not log in right away: a confirmation
        // dialog comes first.
        val d = dialogue()!!
        assertTrue(texteDialogue(d).contains("Changer de compte ?"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendre { a.isFinishing }
        // After confirming, the session token belongs to the user from the link, replacing the
        // owner.
        assertTrue(serveur.jetons[session.jeton] === serveur.chauffeur)
    }

    @Test fun creerUnCompteOuvreLeSite() {
        val a = login()
        a.findViewById<View>(R.id.creer_compte).performClick()
        val vue = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, vue.action)
        // The signup address is built from the configured server, here the stub.
        assertEquals("${serveur.adresse}/web/signup", vue.dataString)
    }

    @Test fun modeNuitChoisiPuisAppliqueAuDemarrage() {
        // Robolectric ne rend pas à l'écran recréé la configuration nuit d'AppCompat : le
        // téléphone est déjà en mode nuit, seul le choix gardé et appliqué est vérifié.
        RuntimeEnvironment.setQualifiers("+night")
        // Les écrans laissés ouverts par les tests précédents restent connus d'AppCompat : oubliés.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
            .apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        connecter(serveur.chauffeur)
        permettre()
        val ecran = Robolectric.buildActivity(TourneeActivity::class.java).setup()
        shadowOf(ecran.get()).clickMenuItem(R.id.action_mode_nuit)
        val d = dialogue()!!
        // Position 2 in the choice list selects night mode, and the choice is stored on the click,
        // since it is read right away.
        d.listView.performItemClick(d.listView, 2, 2)
        assertEquals(ModeNuit.NUIT, ModeNuit.lire(app))
        // Au prochain démarrage, le mode gardé s'applique.
        ecran.pause().stop().destroy()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // The session is cleared before login opens, and the stored night-mode choice still
        // outlives it.
        session.effacer()
        login()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The default night mode is process-wide, so it is put back for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test fun supprimerMonCompteOuvreLaPageDuServeur() {
        connecter(serveur.chauffeur)
        val t = ouvrirTournee().get()
        shadowOf(t).clickMenuItem(R.id.action_supprimer_compte)
        val vue = shadowOf(t).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, vue.action)
        // Only the prefix is checked: the page lies under the configured server's web path.
        assertTrue(vue.dataString!!.startsWith("${serveur.adresse}/web/"))
    }

    @Test fun deconnexionAvertitDesPassagesEnAttente() {
        connecter(serveur.chauffeur)
        val jeton = session.jeton
        val t = ouvrirTournee().get()
        runBlocking {
            // ajouter suspends, hence runBlocking; this puts one pending passage in the offline
            // queue.
            FileAttente.ajouter(app, FileAttente.Envoi("c1", "fait", 1, "Famille Bouchard",
                FileAttente.maintenant(), "", null, null), null)
        }
        shadowOf(t).clickMenuItem(R.id.action_deconnexion)
        val d = dialogue()!!
        // The confirmation counts the queued passages before logout discards them.
        assertTrue(texteDialogue(d).contains("1 passage(s) gardé(s) hors ligne"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendre { t.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(t).nextStartedActivity.component?.className)
        // Confirming empties the queue, clears the session and removes the token on the stub.
        assertTrue(FileAttente.liste(app).isEmpty())
        assertFalse(session.connecte)
        assertNull(serveur.jetons[jeton])
    }

    @Test fun deconnexionHorsLigne() {
        connecter(serveur.chauffeur)
        val t = ouvrirTournee().get()
        // With the stub stopped the logout request cannot reach it, yet the screen still leaves
        // and the local session is cleared.
        serveur.arreter()
        shadowOf(t).clickMenuItem(R.id.action_deconnexion)
        attendre { t.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(t).nextStartedActivity.component?.className)
        assertFalse(session.connecte)
    }
}
