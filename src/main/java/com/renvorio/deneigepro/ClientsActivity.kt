/*
 * Lists clients that match the search text and the optional "to place" filter, and opens a
 * client's record on tap. Typing, changing the filter and coming back to the screen all go through
 * charger(), which cancels the previous job so only the latest request updates the list. Each
 * query also sends the last known device position, and rows show the distance the server returns.
 * The "new client" button opens NouveauClientActivity and is shown only when the reply says the
 * user may edit.
 */
package com.renvorio.deneigepro

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Annuaire des clients : recherche, filtre des clients à placer, ouverture d'une fiche. */
class ClientsActivity : BaseActivity() {

    private lateinit var recherche: TextInputEditText
    private lateinit var filtres: ChipGroup
    private lateinit var compte: TextView
    private lateinit var chargement: View
    private lateinit var vide: TextView
    private lateinit var nouveau: ExtendedFloatingActionButton
    /**
     * The adapter reads the activity's clients field directly, so clients must be replaced before
     * notifyDataSetChanged is called.
     */
    private val adaptateur = ClientsAdaptateur()
    private var clients: List<ClientResume> = emptyList()
    /**
     * The load currently waiting or running; charger() cancels it before starting another.
     */
    private var requete: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning early leaves the lateinit views unset; onResume checks for that before
        // loading.
        if (!session.connecte) { retourConnexion(); return }
        setContentView(R.layout.activity_clients)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.barre))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.clients)

        recherche = findViewById(R.id.recherche)
        filtres = findViewById(R.id.filtres)
        compte = findViewById(R.id.compte)
        chargement = findViewById(R.id.chargement)
        vide = findViewById(R.id.vide)
        nouveau = findViewById(R.id.nouveau)
        findViewById<RecyclerView>(R.id.liste).apply {
            layoutManager = LinearLayoutManager(this@ClientsActivity)
            adapter = adaptateur
        }
        // La recherche part un instant après la dernière frappe.
        recherche.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each keystroke restarts a 300 ms wait, so only a pause in typing sends a request.
            override fun afterTextChanged(s: Editable?) { charger(attente = 300) }
        })
        // A filter change loads at once and also cancels any search still waiting.
        filtres.setOnCheckedChangeListener { _, _ -> charger() }
        nouveau.setOnClickListener { startActivity(Intent(this, NouveauClientActivity::class.java)) }
    }

    override fun onResume() {
        // onCreate never calls charger(), so the first load happens here; the isInitialized check
        // skips it when onCreate already left for the login screen.
        super.onResume()
        // Au retour d'une fiche ou d'un nouveau client, la liste est relue.
        if (::recherche.isInitialized) charger()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    private fun charger(attente: Long = 0) {
        // Seule la dernière requête compte.
        requete?.cancel()
        requete = scope.launch {
            // A job cancelled during this wait never shows the spinner or sends a request.
            delay(attente)
            chargement.visibility = View.VISIBLE
            try {
                // "a_placer" only when the position chip is checked; otherwise null asks for all
                // clients.
                val filtre = if (filtres.checkedChipId == R.id.filtre_position) "a_placer" else null
                // Without permission or any stored fix this is null, and both coordinates are sent
                // as null.
                val fix = dernierePosition()
                val r = api.clients(recherche.text?.toString().orEmpty(), filtre, fix?.latitude, fix?.longitude)
                clients = r.clients
                adaptateur.notifyDataSetChanged()
                // For example 20 rows out of 134 matching clients give "20 sur 134 client(s)".
                compte.text = "${r.clients.size} sur ${r.total} client(s)"
                vide.visibility = if (clients.isEmpty()) View.VISIBLE else View.GONE
                vide.text = "Aucun client ne correspond."
                // Whether the "new client" button shows depends on the server's peutModifier.
                nouveau.visibility = if (r.peutModifier) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                gererErreur(e)
            } finally {
                // A job cancelled during its request hides the spinner here; the newer job shows
                // it again once its own wait ends.
                chargement.visibility = View.GONE
            }
        }
    }

    /** Dernier relevé connu (GPS ou réseau), pour la distance de chaque client. */
    private fun dernierePosition() =
        if (!PositionService.permissionOk(this)) null
        else (getSystemService(Context.LOCATION_SERVICE) as LocationManager).let { lm ->
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { try { lm.getLastKnownLocation(it) } catch (_: Exception) { null } }
                .maxByOrNull { it.time }
        }

    private inner class ClientsAdaptateur : RecyclerView.Adapter<ClientsAdaptateur.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val nom: TextView = v.findViewById(R.id.nom)
            val adresse: TextView = v.findViewById(R.id.adresse)
            val details: TextView = v.findViewById(R.id.details)
            val distance: TextView = v.findViewById(R.id.distance)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_client, parent, false))

        /**
         * Reads the shared clients list, which charger() replaces on each successful load.
         */
        override fun getItemCount() = clients.size

        override fun onBindViewHolder(h: VH, position: Int) {
            val c = clients[position]
            h.nom.text = c.nom
            h.adresse.text = c.adresse
            // No position wins over an approximate one, which wins over a distance; with no
            // distance the text is empty.
            h.distance.text = when {
                c.sansPosition -> "sans position"
                c.approximatif -> "position approximative"
                else -> c.distanceM?.let(TourneeActivity::formaterDistance).orEmpty()
            }
            // For example 2 points and no visit give "2 point(s) · aucun passage".
            h.details.text = listOf(
                "${c.nbPoints} point(s)",
                c.dernierPassage?.let(TourneeActivity::formaterDate)?.let { "dernier passage : $it" } ?: "aucun passage",
            ).joinToString(" · ")
            // The listener is set again on every bind, so a recycled row always opens the client
            // it now shows.
            h.itemView.setOnClickListener {
                startActivity(Intent(this@ClientsActivity, ClientActivity::class.java).putExtra("client_id", c.id))
            }
        }
    }
}
