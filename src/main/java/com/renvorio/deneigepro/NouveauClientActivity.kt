/*
 * Creates a new client from a form and can pin it to the device's current location. Tapping the
 * location button checks location permission, asking for it if needed, then calls jeSuisDevant.
 * That method listens to the GPS and network providers and starts a coroutine that waits for an
 * accurate fix, stops the listeners and keeps the fix in position. It then asks the API for the
 * matching address. The listener, its manager and the search job are kept in fields so that
 * arreterGps, which also runs from onPause, can remove the updates. Saving checks the fields,
 * sends them as JSON, adding lat/lon when a position is held, and opens the new client.
 */
package com.renvorio.deneigepro

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class NouveauClientActivity : BaseActivity() {

    private lateinit var nom: EditText
    private lateinit var adresse: EditText
    private lateinit var mobile: EditText
    private lateinit var courriel: EditText
    private lateinit var consignes: EditText
    private lateinit var note: EditText
    private lateinit var ici: MaterialButton
    private lateinit var iciEtat: TextView
    private lateinit var enregistrer: MaterialButton

    // Position retenue pour le client, jusqu'au bouton « Ne pas utiliser ma position ».
    private var position: Location? = null
    private var lm: LocationManager? = null
    /**
     * A non-null listener means location updates are registered. arreterGps sets it back to null,
     * so a second call does nothing.
     */
    private var ecouteur: LocationListener? = null
    private var recherche: Job? = null

    private val permission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The result map is not read. Permission is checked again through PositionService.
            if (PositionService.permissionOk(this)) jeSuisDevant()
            else signaler("Autorisez la localisation pour utiliser « Je suis devant ».", true)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before the layout is set leaves the views uninitialized. onPause still runs
        // arreterGps, which only touches the listener fields.
        if (!session.connecte) { retourConnexion(); return }
        setContentView(R.layout.activity_nouveau_client)
        val barre = findViewById<Toolbar>(R.id.barre)
        setSupportActionBar(barre)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.nouveau_client)

        nom = findViewById(R.id.nom)
        adresse = findViewById(R.id.adresse)
        mobile = findViewById(R.id.mobile)
        courriel = findViewById(R.id.courriel)
        consignes = findViewById(R.id.consignes)
        note = findViewById(R.id.note)
        ici = findViewById(R.id.ici)
        iciEtat = findViewById(R.id.ici_etat)
        enregistrer = findViewById(R.id.enregistrer)

        ici.setOnClickListener {
            // The same button toggles. Once a position is held, a tap forgets it instead of
            // starting a new search.
            if (position != null) return@setOnClickListener oublierPosition()
            if (PositionService.permissionOk(this)) jeSuisDevant()
            else permission.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
        enregistrer.setOnClickListener { enregistrer() }
    }

    override fun onPause() {
        arreterGps()
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // ---- Position ----

    private fun jeSuisDevant() {
        // The button is disabled during a search. The coroutine below turns it back on when it
        // finishes.
        ici.isEnabled = false
        iciEtat.text = "Recherche du signal GPS…"
        val gestionnaire = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lm = gestionnaire
        var meilleure: Location? = null
        // Ne garde une nouvelle lecture que si elle est plus précise que la meilleure connue.
        val ecoute = LocationListener { loc ->
            if (meilleure != null &&
                (!loc.hasAccuracy() || !(loc.accuracy < (meilleure?.accuracy ?: Float.MAX_VALUE)))
            ) return@LocationListener
            meilleure = loc
            iciEtat.text = "Signal GPS ± ${loc.accuracy.toInt()} m…"
        }
        ecouteur = ecoute
        for (f in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (gestionnaire.isProviderEnabled(f)) {
                    // Updates come every second with no minimum distance. Each provider sits in
                    // its own try, so one that fails does not stop the other.
                    gestionnaire.requestLocationUpdates(f, 1000L, 0f, ecoute, Looper.getMainLooper())
                }
            } catch (ignore: Exception) {
            }
        }
        // Dernière position connue de moins de 2 minutes, la plus précise.
        val recente = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull {
                try {
                    gestionnaire.getLastKnownLocation(it)
                } catch (ignore: Exception) {
                    null
                }
            }
            .filter { System.currentTimeMillis() - it.time < 120_000L }
            .minByOrNull { if (it.hasAccuracy()) it.accuracy else 9999f }
        meilleure = recente
        recherche?.cancel()
        recherche = scope.launch {
            var attendu = 0
            // The loop polls every 500 ms for at most 24 rounds (12 s). It stops earlier once the
            // best accuracy is 15 m or less. For example, a seeded 40 m fix followed by a 10 m GPS
            // reading at 3 s ends the wait at the next check.
            while (attendu < 12000 && (meilleure?.accuracy ?: Float.MAX_VALUE) > 15f) {
                delay(500)
                attendu += 500
            }
            // The listeners are removed before the best fix is read, so it can no longer change
            // afterwards.
            arreterGps()
            val loc = meilleure
            if (loc == null) {
                iciEtat.text = "Pas de signal GPS. Tapez l'adresse ; elle sera placée sur la carte automatiquement."
                ici.isEnabled = true
                return@launch
            }
            // The position is stored before the address lookup, so the coordinates are kept and
            // saved even if the lookup fails.
            position = loc
            iciEtat.text = "Position prise (± ${loc.accuracy.toInt()} m). Recherche de l'adresse…"
            try {
                val proposee = api.adresseIci(loc.latitude, loc.longitude)
                if (proposee != null) adresse.setText(proposee)
                iciEtat.text = if (proposee != null)
                    "📍 Point posé ici (± ${loc.accuracy.toInt()} m). Vérifiez le numéro civique."
                else
                    "📍 Point posé ici (± ${loc.accuracy.toInt()} m). Adresse introuvable : tapez-la."
            } catch (e: Exception) {
                // An expired session goes straight to gererErreur and skips the button update
                // below.
                if (e is ApiException && e.sessionExpiree) return@launch gererErreur(e)
                iciEtat.text = "📍 Point posé ici (± ${loc.accuracy.toInt()} m). ${e.message ?: ""} Tapez l'adresse."
            }
            // position is now non-null, so the next tap on this button calls oublierPosition.
            ici.text = "Ne pas utiliser ma position"
            ici.isEnabled = true
        }
    }

    private fun oublierPosition() {
        // Only the coordinates are dropped. Any address already filled in stays in its field.
        position = null
        ici.text = getString(R.string.je_suis_devant)
        iciEtat.text = "L'adresse sera placée sur la carte automatiquement."
    }

    private fun arreterGps() {
        val ecoute = ecouteur ?: return
        try {
            lm?.removeUpdates(ecoute)
        } catch (ignore: Exception) {
        }
        ecouteur = null
    }

    // ---- Enregistrement ----

    private fun enregistrer() {
        val nomV = nom.text?.toString()?.trim() ?: ""
        val adrV = adresse.text?.toString()?.trim() ?: ""
        if (nomV.isEmpty()) { nom.error = "Le nom est requis."; return }
        if (adrV.isEmpty()) { adresse.error = "L'adresse est requise."; return }
        val mob = mobile.text?.toString()?.trim() ?: ""
        // The phone number is optional, and only its digits are counted, so separators are
        // ignored. "819 555-1234" has 10 digits and passes; "555-1234" has 7 and is refused.
        if (mob.isNotEmpty() && mob.count { it.isDigit() } !in listOf(10, 11)) {
            mobile.error = "10 chiffres, par exemple 819 555-1234."; return
        }
        val champs = JSONObject()
            .put("nom", nomV)
            .put("adresse", adrV)
            .put("mobile", mob)
            .put("courriel", courriel.text?.toString()?.trim() ?: "")
            .put("consignes", consignes.text?.toString()?.trim() ?: "")
            .put("note", note.text?.toString()?.trim() ?: "")
        // Coordinates are sent only when a position is held. Otherwise the payload has no lat/lon
        // keys.
        position?.let { champs.put("lat", it.latitude).put("lon", it.longitude) }

        // Saving is disabled to block duplicate submissions. It is turned back on only if the
        // request fails.
        enregistrer.isEnabled = false
        scope.launch {
            try {
                val c = api.nouveauClient(champs)
                startActivity(Intent(this@NouveauClientActivity, ClientActivity::class.java)
                    .putExtra("client_id", c.id))
                // Finishing this screen after opening the new client keeps the form out of the
                // back stack.
                finish()
            } catch (e: Exception) {
                enregistrer.isEnabled = true
                gererErreur(e)
            }
        }
    }
}
