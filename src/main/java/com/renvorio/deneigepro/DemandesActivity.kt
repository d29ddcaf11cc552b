/*
 * Lists pending add requests so an owner can accept or refuse each one. onCreate builds the
 * toolbar and a scrolling column in code, then loads the requests once into demandes and calls
 * afficher(), which rebuilds the column from that list. Each decision is sent to the server; on
 * success the request is removed locally and the column is redrawn without reloading, and the
 * remaining count in the message comes from the server's reply.
 */
package com.renvorio.deneigepro

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

/** Demandes d'ajout en attente (propriétaires) : accepter ou refuser chacune. */
class DemandesActivity : BaseActivity() {

    private lateinit var contenu: LinearLayout
    /**
     * The only source afficher() draws from; replaced on load and after each decision.
     */
    private var demandes: List<Demande> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning early builds no views and makes no request.
        if (!session.connecte) { retourConnexion(); return }
        // Pas de mise en page à elle : une barre et la liste, faites ici.
        val barre = MaterialToolbar(this).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.marine))
            setTitleTextColor(ContextCompat.getColor(context, R.color.blanc))
        }
        val marge = Carte.dp(this, 16)
        contenu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(marge, marge, marge, marge)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(barre)
            addView(ScrollView(context).apply { addView(contenu) })
        })
        setSupportActionBar(barre)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.titre_demandes)

        // Loaded once per screen creation; there is no reload on resume.
        scope.launch {
            try {
                demandes = api.demandes()
                afficher()
            } catch (e: Exception) { gererErreur(e) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    private fun afficher() {
        // Everything is removed first, so each call redraws the whole list from demandes.
        contenu.removeAllViews()
        if (demandes.isEmpty()) {
            contenu.addView(TextView(this).apply { setText(R.string.aucune_demande) })
            return
        }
        demandes.forEach { d ->
            contenu.addView(TextView(this).apply {
                // The description, then "author · date" on a second line only if either exists;
                // with both null, ifEmpty drops that line and only the description shows.
                text = listOfNotNull(d.description,
                    listOfNotNull(d.par, d.date?.let(TourneeActivity::formaterDate)).joinToString(" · ")
                        .ifEmpty { null }).joinToString("\n")
                setTextColor(ContextCompat.getColor(context, R.color.texte))
                setPadding(0, Carte.dp(context, 12), 0, 0)
            })
            // The accept and refuse buttons sit side by side in a row under their request.
            contenu.addView(LinearLayout(this).apply {
                addView(MaterialButton(context).apply {
                    setText(R.string.accepter)
                    setOnClickListener { decider(d, "accepter") }
                })
                addView(MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    setText(R.string.refuser)
                    setOnClickListener { decider(d, "refuser") }
                })
            })
        }
    }

    /**
     * The decision is sent as the string "accepter" or "refuser"; the success message branches on
     * the same string.
     */
    private fun decider(d: Demande, decision: String) {
        scope.launch {
            try {
                val reste = api.deciderDemande(d.id, decision)
                // Runs only after the server accepts the decision; removal uses data-class
                // equality, so it drops the first request equal in every field.
                demandes = demandes - d
                afficher()
                // The remaining count is the server's number, not the size of the local list.
                signaler(if (decision == "accepter") "Demande acceptée ($reste en attente)." else "Demande refusée ($reste en attente).")
            } catch (e: Exception) { gererErreur(e) }
        }
    }
}
