/*
 * Lets the user correct a point's stored position by panning a map until the right spot sits under
 * a fixed target, then saving the map centre. Callers build the launch intent with intention(),
 * which carries the point's id, its name and, when both are known, its coordinates. onCreate reads
 * those extras and either shows the old position as a grey dot or centres on the device's last
 * known fix. Confirming sends the centre through api.modifierPoint and closes the screen with
 * RESULT_OK only when the call succeeds.
 */
package com.renvorio.deneigepro

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.view.MenuItem
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Correction de position : l'utilisateur centre l'adresse exacte sur une cible
 * et la nouvelle position est enregistrée. Les chauffeurs sont alors guidés
 * vers les coordonnées corrigées.
 */
class PlacerActivity : BaseActivity() {

    private lateinit var carte: MapView
    private var pointId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips inflating the layout, so carte is never set; that is why onResume
        // and onPause check isInitialized.
        if (!session.connecte) { retourConnexion(); return }
        pointId = intent.getIntExtra(EXTRA_ID, 0)
        Carte.configurer(this)
        setContentView(R.layout.activity_placer)

        setSupportActionBar(findViewById(R.id.barre))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.corriger_position)
        supportActionBar?.subtitle = intent.getStringExtra(EXTRA_NOM)

        carte = findViewById(R.id.carte)
        Carte.preparer(carte)

        // Position actuelle du point s'il en a une, sinon la carte s'ouvre sur soi.
        val lat = intent.getDoubleExtra(EXTRA_LAT, Double.NaN)
        val lon = intent.getDoubleExtra(EXTRA_LON, Double.NaN)
        if (!lat.isNaN() && !lon.isNaN()) {
            val depart = GeoPoint(lat, lon)
            carte.overlays.add(Marker(carte).apply {
                position = depart
                icon = Carte.pastille(this@PlacerActivity, "", Color.GRAY, 22)
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                setInfoWindow(null)
            })
            carte.controller.setZoom(18.5)
            carte.controller.setCenter(depart)
        } else {
            centrerSurMoi(zoomMin = 17.5)
        }

        findViewById<MaterialButton>(R.id.moi).setOnClickListener { centrerSurMoi(null) }
        findViewById<MaterialButton>(R.id.placer).setOnClickListener { confirmer() }
    }

    /**
     * The map's own lifecycle calls are forwarded only once the view exists, which covers the
     * early return in onCreate.
     */
    override fun onResume() { super.onResume(); if (::carte.isInitialized) carte.onResume() }
    override fun onPause() { if (::carte.isInitialized) carte.onPause(); super.onPause() }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Recentre la carte sur la position connue la plus récente. [zoomMin] fixe le zoom ;
     * sans lui, le zoom est porté à au moins 18.
     */
    private fun centrerSurMoi(zoomMin: Double?) {
        if (!PositionService.permissionOk(this)) {
            signaler("Autorisez la localisation pour centrer la carte sur vous."); return
        }
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Asks both GPS and network for their last fix, drops providers that return null or throw,
        // and keeps the newest by timestamp. For example, a GPS fix ten minutes old loses to a
        // network fix one minute old.
        val fix = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).mapNotNull { p -> try { lm.getLastKnownLocation(p) } catch (_: Exception) { null } }
            .maxByOrNull { it.time }
        if (fix == null) { signaler("Position inconnue pour l'instant."); return }
        // An explicit zoomMin is applied as is. Otherwise the zoom only rises: at 16 it becomes
        // 18, and at 19 it stays 19.
        if (zoomMin != null) carte.controller.setZoom(zoomMin)
        else carte.controller.setZoom(maxOf(carte.zoomLevelDouble, 18.0))
        carte.controller.animateTo(GeoPoint(fix.latitude, fix.longitude))
    }

    private fun confirmer() {
        // The target is the map centre at the moment of the tap, and that value is what the dialog
        // saves.
        val centre = carte.mapCenter
        val nom = intent.getStringExtra(EXTRA_NOM) ?: "ce point"
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.placer_ici)
            .setMessage("Placer « $nom » à la cible ? Les chauffeurs y seront guidés.")
            .setNegativeButton("Annuler", null)
            .setPositiveButton(R.string.placer_ici) { _, _ ->
                scope.launch {
                    try {
                        api.modifierPoint(pointId, JSONObject()
                            .put("lat", centre.latitude).put("lon", centre.longitude))
                        signaler("Position enregistrée.")
                        // RESULT_OK tells the launching screen that the position changed. Any
                        // failure goes to gererErreur instead, and the screen stays open so the
                        // user can retry.
                        setResult(RESULT_OK)
                        finish()
                    } catch (e: Exception) { gererErreur(e) }
                }
            }
            .show()
    }

    companion object {
        const val EXTRA_ID = "point_id"
        const val EXTRA_NOM = "nom"
        const val EXTRA_LAT = "lat"
        const val EXTRA_LON = "lon"

        fun intention(ctx: Context, p: Point): Intent =
            Intent(ctx, PlacerActivity::class.java)
                .putExtra(EXTRA_ID, p.id)
                .putExtra(EXTRA_NOM, p.nom)
                .apply { if (p.lat != null && p.lon != null) { putExtra(EXTRA_LAT, p.lat); putExtra(EXTRA_LON, p.lon) } }
    }
}
