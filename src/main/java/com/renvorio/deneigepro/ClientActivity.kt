/*
 * Shows one client's record, fetched by the id passed in the intent, and lets an owner edit it or
 * correct a point's position. charger() fetches the record and hands it to afficher(), which
 * stores it in fiche, fills the contact text and call button, and rebuilds the points, passages
 * and messages sections. The menu's edit item depends on fiche, so afficher() calls
 * invalidateOptionsMenu after each display. Both changes end in a fresh display: a corrected
 * position triggers a reload, and a saved form shows the record the server returns.
 */
package com.renvorio.deneigepro

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Fiche d'un client : coordonnées, points, passages (avec photos), messages ; modifiable par le propriétaire. */
class ClientActivity : BaseActivity() {

    private lateinit var contenu: LinearLayout
    private lateinit var details: TextView
    private lateinit var appeler: MaterialButton
    private lateinit var chargement: View
    /**
     * Stays 0 when the "client_id" extra is missing; charger() still sends that 0 to api.client.
     */
    private var clientId = 0
    /**
     * Null until the first load succeeds; the edit menu item and its action both depend on it.
     */
    private var fiche: FicheClient? = null

    // Une position corrigée relit la fiche.
    private val placement = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only RESULT_OK reloads; a cancelled correction leaves the displayed record as is.
        if (it.resultCode == RESULT_OK) charger()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips setContentView, so the lateinit views are never set and charger()
        // is never reached.
        if (!session.connecte) { retourConnexion(); return }
        clientId = intent.getIntExtra("client_id", 0)
        setContentView(R.layout.activity_client)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.barre))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.fiche_client)
        contenu = findViewById(R.id.contenu)
        details = findViewById(R.id.details)
        appeler = findViewById(R.id.appeler)
        chargement = findViewById(R.id.chargement)
        charger()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.client, menu)
        // Hidden while the record is loading or for employees; afficher() re-runs this through
        // invalidateOptionsMenu once fiche is set.
        menu.findItem(R.id.action_modifier)?.isVisible = fiche != null && session.proprietaire
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> { finish(); true }
        // Before the record is loaded fiche is null, so the tap is consumed and does nothing.
        R.id.action_modifier -> { fiche?.let(::modifier); true }
        else -> super.onOptionsItemSelected(item)
    }

    private fun charger() {
        // The spinner is shown before the request, and the finally block hides it after success,
        // failure or cancellation alike.
        chargement.visibility = View.VISIBLE
        scope.launch {
            try {
                afficher(api.client(clientId, null, null))
            } catch (e: Exception) {
                gererErreur(e)
            } finally {
                chargement.visibility = View.GONE
            }
        }
    }

    private fun afficher(f: FicheClient) {
        fiche = f
        invalidateOptionsMenu()
        supportActionBar?.title = f.nom
        // The summary's phone wins over the mobile number; the same value decides whether the call
        // button shows and what it dials, so with both null the button is hidden.
        val tel = f.resume.telephone ?: f.mobile
        // Null entries are dropped and a blank address or note becomes null so it drops too; for
        // example address "12 rue A", no phone or email, SMS allowed, email refused, no billing
        // and a blank note give "12 rue A" then "SMS : oui · courriel : non" on two lines.
        details.text = listOfNotNull(
            f.resume.adresse.ifBlank { null },
            tel?.let { "☎ $it" },
            f.courriel?.let { "✉ $it" },
            "SMS : ${if (f.smsOk) "oui" else "non"} · courriel : ${if (f.courrielOk) "oui" else "non"}",
            if (f.facturationAutre) "Facturation : ${f.facturationNom}, ${f.facturationAdresse}" else null,
            f.note.ifBlank { null },
        ).joinToString("\n")
        appeler.visibility = if (tel != null) View.VISIBLE else View.GONE
        appeler.setOnClickListener {
            // A device with no dialer throws ActivityNotFoundException, which becomes a short
            // message instead of a crash.
            try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tel"))) }
            catch (e: ActivityNotFoundException) { signaler("Aucune application de téléphone sur cet appareil.") }
        }

        // Les sections sont refaites à chaque affichage, après les coordonnées et « Appeler ».
        contenu.removeViews(2, contenu.childCount - 2)
        // Section headings carry the list sizes, and titre()/ligne() append at the end of contenu,
        // so the call order here is the order on screen.
        titre("Points (${f.points.size})")
        f.points.forEach { p ->
            ligne(listOfNotNull(p.adresse ?: p.nom,
                if (!p.positionConnue) "⚠ sans position" else if (p.approximatif) "⚠ position approximative" else null,
                p.consignes).joinToString("\n"))
            // Owners get a correction button right under each point's line; it goes through
            // placement, so a successful correction reloads the record.
            if (session.proprietaire) contenu.addView(MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                setText(R.string.corriger_position)
                setOnClickListener { placement.launch(PlacerActivity.intention(this@ClientActivity, p)) }
            })
        }
        // Each passage line joins date and author with " · ", then a "not done" reason, then the
        // note; a null reason is shown as the label for "autre".
        titre("Passages (${f.passages.size})")
        f.passages.forEach { pa ->
            ligne(listOfNotNull(
                listOfNotNull(pa.date?.let(TourneeActivity::formaterDate), pa.par).joinToString(" · "),
                if (pa.pasFait) "⚠ pas fait : ${Raisons.libelle(pa.raison ?: "autre")}" else null,
                pa.note.ifBlank { null }).joinToString("\n"))
            // The thumbnail is added right after its passage line, only for passages that have a
            // photo.
            if (pa.photo) vignette(pa)
        }
        titre("Messages (${f.messages.size})")
        // Each message line is date, channel name and author joined by " · ", with " · ✗ échec"
        // appended on failure, then the text on a new line.
        f.messages.forEach { m ->
            ligne(listOfNotNull(m.date?.let(TourneeActivity::formaterDate), TourneeActivity.nomCanal(m.canal), m.par)
                .joinToString(" · ") + (if (m.echec) " · ✗ échec" else "") + "\n" + m.texte)
        }
    }

    private fun titre(texte: String) = contenu.addView(TextView(this).apply {
        text = texte
        textSize = 18f
        setTextColor(ContextCompat.getColor(context, R.color.texte))
        setPadding(0, Carte.dp(context, 16), 0, 0)
    })

    private fun ligne(texte: String) = contenu.addView(TextView(this).apply {
        text = texte
        setTextColor(ContextCompat.getColor(context, R.color.texte_secondaire))
        setPadding(0, Carte.dp(context, 6), 0, 0)
    })

    /** Vignette d'un passage avec photo ; touchée, la photo s'ouvre en grand. */
    private fun vignette(pa: Passage) {
        // A fixed square of Carte.dp(context, 96) on each side, cropped to fill it.
        val image = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(Carte.dp(context, 96), Carte.dp(context, 96))
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = getString(R.string.photo_passage)
        }
        // The view is added before its image loads so it keeps its place under its passage.
        contenu.addView(image)
        // A failed thumbnail leaves the view empty; only an expired session is passed on, which
        // sends the user back to the login screen.
        scope.launch {
            try { image.setImageBitmap(Photos.bitmap(api.photoPassage(pa.id, vignette = true))) }
            catch (e: Exception) { if (e is ApiException && e.sessionExpiree) gererErreur(e) }
        }
        // The full-size photo is fetched on every tap, and the dialog opens only once it has
        // arrived; any failure goes through gererErreur.
        image.setOnClickListener {
            scope.launch {
                try {
                    val grande = ImageView(this@ClientActivity).apply {
                        adjustViewBounds = true
                        setImageBitmap(Photos.bitmap(api.photoPassage(pa.id, vignette = false)))
                    }
                    MaterialAlertDialogBuilder(this@ClientActivity)
                        .setTitle(R.string.photo_passage)
                        .setView(grande)
                        .setPositiveButton("Fermer", null)
                        .show()
                } catch (e: Exception) { gererErreur(e) }
            }
        }
    }

    /** Formulaire des champs modifiables de la fiche, enregistré par /clients/{id}/modifier. */
    private fun modifier(f: FicheClient) {
        val marge = Carte.dp(this, 20)
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(marge, Carte.dp(context, 8), marge, 0)
        }
        // Each call creates a prefilled field and appends it to the form, so fields appear in call
        // order; a null value starts empty.
        fun champ(indice: String, valeur: String?) = EditText(this).apply {
            hint = indice
            setText(valeur.orEmpty())
            form.addView(this)
        }
        val nom = champ("Nom", f.nom)
        val adresse = champ("Adresse", f.resume.adresse)
        val mobile = champ("Mobile (SMS)", f.mobile)
        val courriel = champ(getString(R.string.courriel), f.courriel)
        val note = champ("Note", f.note)
        // The checkbox sits between the note and the billing fields it governs.
        val facturationAutre = CheckBox(this).apply {
            text = "Facturer à une autre personne"
            isChecked = f.facturationAutre
            form.addView(this)
        }
        val facturationNom = champ("Nom pour la facturation", f.facturationNom)
        val facturationAdresse = champ("Adresse de facturation", f.facturationAdresse)
        // Cancelling just closes the dialog; no request is made.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.modifier)
            .setView(ScrollView(this).apply { addView(form) })
            .setNegativeButton("Annuler", null)
            .setPositiveButton(R.string.enregistrer) { _, _ ->
                val champs = JSONObject()
                    .put("nom", nom.text.toString().trim())
                    .put("adresse", adresse.text.toString().trim())
                    .put("mobile", mobile.text.toString().trim())
                    .put("courriel", courriel.text.toString().trim())
                    .put("note", note.text.toString().trim())
                    .put("facturation_autre", facturationAutre.isChecked)
                    .put("facturation_nom", facturationNom.text.toString().trim())
                    .put("facturation_adresse", facturationAdresse.text.toString().trim())
                // Values are read when Save is tapped, trimmed, and sent even when empty; billing
                // name and address are sent whether or not the box is checked.
                scope.launch {
                    try {
                        // The server's updated record is displayed directly, without a second
                        // fetch, and the confirmation shows only after that succeeds.
                        afficher(api.modifierClient(f.id, champs))
                        signaler("Fiche enregistrée.")
                    } catch (e: Exception) { gererErreur(e) }
                }
            }
            .show()
    }
}
