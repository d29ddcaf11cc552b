package com.renvorio.deneigepro

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch
import org.json.JSONObject

class LoginActivity : BaseActivity() {

    companion object { const val EXTRA_MESSAGE = "message" }

    private lateinit var courriel: TextInputEditText
    private lateinit var motDePasse: TextInputEditText
    private lateinit var serveur: TextInputEditText
    private lateinit var serveurBloc: TextInputLayout
    private lateinit var serveurBascule: TextView
    private lateinit var bouton: MaterialButton
    private lateinit var boutonQr: MaterialButton
    private lateinit var erreur: TextView

    /**
     * Scanneur de code QR : le code contient un lien de connexion, qui connecte
     * sans avoir à taper de mot de passe.
     */
    private val scanneur = registerForActivityResult(ScanContract()) { resultat ->
        val texte = resultat.contents ?: return@registerForActivityResult  // abandon : rien ne change
        val lien = LienConnexion.lire(texte, session.serveur)
        if (lien == null) {
            montrerErreur("Ce code QR n'est pas un code de connexion Déneige Pro.")
        } else {
            connecterParCode(lien)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Un lien de connexion reçu par l'intent prime sur une session déjà ouverte.
        val lienRecu = intent.data?.toString()?.let { LienConnexion.lire(it, session.serveur) }

        // With an open session and no received link, the form is skipped and we return before
        // setContentView, so none of the lateinit views below are ever initialised on this path.
        if (session.connecte && lienRecu == null) {
            ouvrirSuite()
            return
        }

        setContentView(R.layout.activity_login)
        courriel = findViewById(R.id.courriel)
        motDePasse = findViewById(R.id.mot_de_passe)
        serveur = findViewById(R.id.serveur)
        bouton = findViewById(R.id.connexion)
        erreur = findViewById(R.id.erreur)

        // Le champ serveur n'est affiché que sur demande, par la bascule.
        serveurBloc = findViewById(R.id.serveur_bloc)
        serveurBascule = findViewById(R.id.serveur_bascule)
        serveur.setText(session.serveur)
        // Déplié d'office si le serveur enregistré n'est pas celui par défaut.
        afficherServeur(session.serveur != Session.SERVEUR_DEFAUT)
        serveurBascule.setOnClickListener { afficherServeur(serveurBloc.visibility != View.VISIBLE) }

        // Message transmis par l'appelant, affiché comme erreur.
        intent.getStringExtra(EXTRA_MESSAGE)?.let { montrerErreur(it) }

        // « Entrée » sur le clavier valide le formulaire.
        motDePasse.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { connecter(); true } else false
        }
        bouton.setOnClickListener { connecter() }

        boutonQr = findViewById(R.id.scanner_qr)
        boutonQr.setOnClickListener {
            montrerErreur(null)
            scanneur.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(getString(R.string.scanner_qr_invite))
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
            )
        }

        // Lien de connexion reçu : connecté, on ne change pas de compte sans le demander.
        lienRecu?.let { lien ->
            if (session.connecte) {
                MaterialAlertDialogBuilder(this)
                    .setTitle("Changer de compte ?")
                    .setMessage(
                        "Cette application est connectée au compte de " +
                            (session.nomUtilisateur ?: "quelqu'un") + ". Le code QR va la connecter à un autre compte."
                    )
                    .setPositiveButton("Changer de compte") { _, _ -> connecterParCode(lien) }
                    .setNegativeButton("Annuler") { _, _ -> ouvrirSuite() }
                    .setOnCancelListener { ouvrirSuite() }
                    .show()
            } else {
                connecterParCode(lien)
            }
        }

        // Créer un compte s'ouvre dans le navigateur, sur le serveur saisi.
        findViewById<View>(R.id.creer_compte).setOnClickListener {
            // An empty or partial entry goes through the same normalisation as the session, so the
            // signup path is added to a full base address.
            val site = Session.normaliserServeur(serveur.text?.toString().orEmpty())
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$site/web/signup")))
            } catch (_: Exception) {
                montrerErreur("Aucun navigateur n'est disponible sur cet appareil.")
            }
        }
    }

    /** Affiche ou masque le champ « Serveur » et met à jour le libellé de la bascule. */
    private fun afficherServeur(visible: Boolean) {
        serveurBloc.visibility = if (visible) View.VISIBLE else View.GONE
        serveurBascule.text = getString(
            if (visible) R.string.serveur_masquer else R.string.serveur_afficher
        )
    }

    private fun montrerErreur(msg: String?) {
        erreur.text = msg.orEmpty()
        // Passing null or blank text both clears and hides the message.
        erreur.visibility = if (msg.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun connecter() {
        // The email is trimmed but the password is not, so spaces in a password are kept.
        val c = courriel.text?.toString()?.trim().orEmpty()
        val m = motDePasse.text?.toString().orEmpty()
        if (c.isEmpty() || m.isEmpty()) {
            montrerErreur("Entrez votre courriel et votre mot de passe.")
            return
        }
        // The server is saved before the call so api uses it. Writing it back shows the value the
        // session kept, which may differ from what was typed.
        session.serveur = serveur.text?.toString().orEmpty()
        serveur.setText(session.serveur)  // valeur retenue par la session
        montrerErreur(null)
        // The button stays disabled until the finally block, so a second tap cannot start a
        // parallel login.
        bouton.isEnabled = false
        bouton.text = getString(R.string.connexion_en_cours)

        scope.launch {
            try {
                enregistrer(api.connexion(c, m))
                ouvrirSuite()
            } catch (e: ApiException) {
                // Only a 401 prefers the server's "erreur" text, falling back to the fixed
                // wording. Every other code shows e.message as is.
                montrerErreur(if (e.code == 401) e.corps?.chaine("erreur")
                    ?: "Courriel ou mot de passe incorrect." else e.message)
            } finally {
                bouton.isEnabled = true
                bouton.text = getString(R.string.connexion)
            }
        }
    }

    /**
     * Connexion sans mot de passe, par le code d'un lien de connexion (QR scanné ou
     * lien reçu).
     */
    private fun connecterParCode(lien: LienConnexion) {
        montrerErreur(null)
        // Only the QR button is locked here. The password button stays usable during a code login.
        boutonQr.isEnabled = false
        boutonQr.text = getString(R.string.connexion_en_cours)

        scope.launch {
            try {
                // Changement de compte : on arrête le suivi et on efface d'abord la session.
                if (session.connecte) {
                    // This runs before the code is sent, so if connexionCode throws, the previous
                    // account's tracking and session are already gone and are not restored.
                    PositionService.arreter(this@LoginActivity)
                    session.effacer()
                    PositionBus.dernierEnvoi.value = null
                }
                // Le serveur du lien devient celui de la session.
                session.serveur = lien.serveur
                serveur.setText(session.serveur)

                enregistrer(api.connexionCode(lien.code))
                ouvrirSuite()
            } catch (e: ApiException) {
                // Le message de l'erreur s'affiche tel quel.
                montrerErreur(e.message)
            } finally {
                boutonQr.isEnabled = true
                boutonQr.text = getString(R.string.scanner_qr)
            }
        }
    }

    /** Retient le jeton et les entrées d'affichage d'une réponse de connexion. */
    private fun enregistrer(r: JSONObject) {
        // A reply without a token is turned into an ApiException that the callers already catch.
        // The error is shown, ouvrirSuite is skipped, and the other session fields keep their old
        // values.
        session.jeton = r.chaine("jeton")
            ?: throw ApiException(500, "Le serveur n'a pas renvoyé de jeton.")
        session.nomUtilisateur = r.optJSONObject("utilisateur")?.chaine("nom")
        session.nomEntreprise = r.optJSONObject("entreprise")?.chaine("nom")
        session.role = r.optJSONObject("utilisateur")?.chaine("role")
        // Every successful login, by password or by code, ends any tournée recorded in the
        // session.
        session.terminerTournee()
    }

    private fun ouvrirSuite() {
        startActivity(Intent(this, TourneeActivity::class.java))
        finish() // la connexion n'a plus à être retrouvée par le bouton « retour »
    }
}
