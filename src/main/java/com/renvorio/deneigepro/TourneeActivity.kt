/*
 * Runs the driver's main screen: it loads the stops around the current position, shows them as a
 * sorted list or as map markers, and tracks the tour's progress and next stop. Positions come from
 * the activity's own GPS listener and from the background sharing service through PositionBus
 * flows; both feed maPosition, which then drives sorting, distances and map framing. Every change
 * to points goes through afficher, which rebuilds the display list, the progress block, the
 * navigation bar and the map in that order. Done and not-done reports are entered in dialogs and
 * sent with a fresh key; on a network failure they are kept in FileAttente, and appliquerAttente
 * lays the pending entries over server data until a flush succeeds. Views are lateinit, so the
 * methods that callbacks can reach before views are bound check initialization first.
 */
package com.renvorio.deneigepro

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Écran principal du chauffeur : la liste des passages autour de lui, une carte,
 * les contrôles de tournée et le signalement.
 */
class TourneeActivity : BaseActivity() {

    private lateinit var barre: MaterialToolbar
    private lateinit var tourneeTexte: TextView
    private lateinit var commencerBouton: MaterialButton
    private lateinit var terminerBouton: MaterialButton
    private lateinit var etat: TextView
    private lateinit var liste: RecyclerView
    private lateinit var vide: TextView
    private lateinit var actualiser: ExtendedFloatingActionButton
    private lateinit var carte: MapView

    private lateinit var barreNavigation: View
    private lateinit var prochain: MaterialButton
    private lateinit var tourneeBouton: MaterialButton
    private lateinit var progressionBloc: View
    private lateinit var progressionTexte: TextView
    private lateinit var progressionPourcent: TextView
    private lateinit var progression: LinearProgressIndicator

    /**
     * The adapter reads affiches and prochainId straight from the activity, so afficher must
     * reassign them before it calls notifyDataSetChanged.
     */
    private val adaptateur = PointsAdaptateur()

    /**
     * Last tour state received from the server, also adjusted locally after a done or not-done
     * report so the counts move before the next refresh.
     */
    private var tournee: Tournee? = null

    /**
     * Server stops with the queued passages laid over them; the next stop, the counts and the
     * navigation bar all read this list, not the filtered one.
     */
    private var points: List<Point> = emptyList()
    /**
     * The stops actually shown: points after the hide-done filter, sorted for display; both the
     * list adapter and the map markers read it.
     */
    private var affiches: List<Point> = emptyList()
    private var maPosition: Location? = null
    /**
     * Save time in milliseconds of the cached list being shown, or null while the list is live;
     * while it is non-null, a later network failure may again replace the list with the cache.
     */
    private var horsLigneDepuis: Long? = null

    /**
     * Stays false until the first onResume, so that resume does not repeat the load onCreate has
     * just started.
     */
    private var dejaAffichee = false
    /**
     * Id of the next stop of the tour, set by afficher; used to highlight both the list row and
     * the map marker.
     */
    private var prochainId: Int? = null
    /**
     * Message templates, fetched on the first message dialog and reused for the life of the
     * activity; null until that fetch succeeds.
     */
    private var modeles: List<String>? = null
    /**
     * Running load job; a new load cancels it, and the 30-second flush loop skips its turn while
     * it is active.
     */
    private var chargement: Job? = null

    private lateinit var lm: LocationManager
    /**
     * True while ecouteur is registered; keeps demarrerGps from registering twice and arreterGps
     * from removing a listener that was never added.
     */
    private var ecouteGps = false
    private val ecouteur = LocationListener { loc -> surPosition(loc) }

    /**
     * With location allowed, starts the local listener and, during a tour, the sharing service;
     * after a refusal it only refreshes the status line so the refusal message appears.
     */
    private val demandePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (PositionService.permissionOk(this)) {
            demarrerGps()
            if (session.enTournee) PositionService.demarrer(this)
        } else {
            majEtat()
        }
    }

    /** Photo attendue de l'appareil photo : le fichier où il écrit et ce qu'on fait du JPEG réduit. */
    private class PhotoAttendue(val fichier: File, val uri: Uri, val suite: (ByteArray) -> Unit)
    /**
     * Set before the camera or its permission is requested and cleared once the result is handled,
     * so the callbacks know which file to read and which dialog to feed.
     */
    private var photoAttendue: PhotoAttendue? = null
    /**
     * On success the saved file goes through Photos.reduire and the reduced bytes go to the
     * waiting dialog; a null result shows an error, and a cancelled capture only clears the
     * pending photo.
     */
    private val prisePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val a = photoAttendue ?: return@registerForActivityResult
        photoAttendue = null
        if (ok) Photos.reduire(a.fichier)?.let(a.suite) ?: signaler("Photo illisible.")
    }
    /**
     * A granted camera permission resumes the same pending capture with its saved URI; a refusal
     * drops the pending photo and explains why.
     */
    private val permissionCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val a = photoAttendue ?: return@registerForActivityResult
        if (ok) prisePhoto.launch(a.uri)
        else { photoAttendue = null; signaler("Autorisez l'appareil photo pour joindre une photo.") }
    }
    // La liste est rechargée quand une position corrigée a été enregistrée.
    private val placement = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) charger()
    }

    /**
     * Marker icons cached by state name, so each look is drawn once and then shared by every
     * marker in that state.
     */
    private val icones = HashMap<String, Drawable>()
    /**
     * Own-position marker, created on first need and reused; majCarte clears all overlays, so it
     * has to be re-added after every rebuild.
     */
    private var marqueMoi: Marker? = null
    /**
     * Which framing has been applied to the map, "position" or "clients", or null; the map is
     * reframed only when this changes.
     */
    private var carteCadree: String? = null

    /**
     * Stop the speech recognizer was launched for; the result callback reads it and clears it.
     */
    private var pointDicte: Point? = null
    /**
     * Keeps the recognizer's first alternative, trimmed; once a stop is pending it is cleared on
     * every result, and a cancelled result or an empty text triggers nothing.
     */
    private val reconnaissance = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val p = pointDicte ?: return@registerForActivityResult
        pointDicte = null
        val texte = r.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()?.trim().orEmpty()
        if (r.resultCode == RESULT_OK && texte.isNotEmpty()) interpreterDictee(p, texte)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session the activity leaves before any view is bound, which is why later
        // lifecycle methods check their lateinit views.
        if (!session.connecte) { retourConnexion(); return }

        Carte.configurer(this)
        setContentView(R.layout.activity_tournee)

        lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        barre = findViewById(R.id.barre)
        setSupportActionBar(barre)

        tourneeTexte = findViewById(R.id.tournee_texte)
        commencerBouton = findViewById(R.id.commencer)
        terminerBouton = findViewById(R.id.terminer)
        commencerBouton.setOnClickListener { commencerTournee() }
        terminerBouton.setOnClickListener { terminerTournee() }

        etat = findViewById(R.id.etat)
        vide = findViewById(R.id.vide)
        actualiser = findViewById(R.id.actualiser)

        barreNavigation = findViewById(R.id.barre_navigation)
        prochain = findViewById(R.id.prochain)
        tourneeBouton = findViewById(R.id.tournee)
        progressionBloc = findViewById(R.id.progression_bloc)
        progressionTexte = findViewById(R.id.progression_texte)
        progressionPourcent = findViewById(R.id.progression_pourcent)
        progression = findViewById(R.id.progression)
        // Recomputes the remaining stops at click time and navigates to the first one; outside a
        // tour the list is empty and the click does nothing.
        prochain.setOnClickListener { arretsRestants().firstOrNull()?.let { naviguer(it) } }
        tourneeBouton.setOnClickListener { naviguerTournee() }

        liste = findViewById(R.id.liste)
        liste.layoutManager = LinearLayoutManager(this)
        liste.adapter = adaptateur

        carte = findViewById(R.id.carte)
        Carte.preparer(carte)
        // Shows the map or the list according to the saved choice before any data has arrived.
        majVue()

        actualiser.setOnClickListener { charger() }

        scope.launch {
            // Each send from the service refreshes the position and the nearby stops; a null
            // value, set when sharing stops, only refreshes the status line.
            PositionBus.dernierEnvoi.collect { envoi ->
                if (envoi != null) surEnvoiService(envoi) else majEtat()
            }
        }
        scope.launch {
            PositionBus.erreur.collect(MajEtatTextCollector(this@TourneeActivity))
        }
        FileAttente.rafraichir(this)
        scope.launch {
            FileAttente.enAttente.collect(MajEtatIntCollector(this@TourneeActivity))
        }
        scope.launch {
            // Every 30 seconds, for as long as the activity's scope lives, tries to send queued
            // passages unless a load is running, since charger flushes the queue itself; when at
            // least one was sent, the list is reloaded to show the server's state.
            while (true) {
                delay(30_000)
                if (FileAttente.enAttente.value > 0 && chargement?.isActive != true) {
                    try {
                        if (viderFileAttente() > 0) charger()
                    } catch (e: Exception) {
                        // Other failures just wait for the next turn; cancellation is rethrown so
                        // the loop ends together with the scope.
                        if (e is CancellationException) throw e
                    }
                }
            }
        }
        scope.launch {
            PositionBus.sessionExpiree.collect(SessionExpireCollector(this@TourneeActivity))
        }

        // Permissions are requested without waiting: the first load goes out with no position, and
        // the first fix triggers a reload.
        demanderPermissionsSiBesoin()
        majTournee()
        charger()
    }

    override fun onResume() {
        super.onResume()
        // Also catches a session that was closed while the activity was in the background.
        if (!session.connecte) { retourConnexion(); return }
        // Listening restarts here because onPause stops it; during a tour the sharing service is
        // asked to run as well.
        if (PositionService.permissionOk(this)) {
            demarrerGps()
            if (session.enTournee) PositionService.demarrer(this)
        }
        carte.onResume()
        // User, company and tour state are refreshed from the server on every return to the
        // screen.
        synchroniserMoi()
        majTournee()
        // Reloads on every return except the first, when onCreate's load is already under way.
        if (dejaAffichee) charger()
        dejaAffichee = true
        // Runs right after the reload is started, so it searches the points already held rather
        // than those being fetched.
        ouvrirArretGuide()
    }

    override fun onPause() {
        // The map may never have been bound when onCreate left early for the login screen.
        if (::carte.isInitialized) carte.onPause()
        // Local GPS listening stops whenever the screen is hidden; position sharing in the
        // background is left to PositionService.
        arreterGps()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.tournee, menu)
        // The view item is labelled with the mode the user would switch to, not the current one.
        menu.findItem(R.id.action_vue)?.title =
            getString(if (session.vueCarte) R.string.vue_liste else R.string.vue_carte)
        menu.findItem(R.id.action_masquer_faits)?.isChecked = session.masquerFaits
        // Ending the tour is offered only while the session counts as in tour; appliquerTournee
        // invalidates the menu when that changes.
        menu.findItem(R.id.action_terminer)?.isVisible = session.enTournee
        menu.findItem(R.id.action_demandes)?.apply {
            isVisible = session.proprietaire
            // The pending request count is appended in parentheses only when it is above zero.
            title = getString(R.string.demandes) +
                if (session.nbDemandes > 0) " (${session.nbDemandes})" else ""
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_vue -> { basculerVue(); true }
        // Refreshes user and tour state, then reloads the list, as two separate background jobs.
        R.id.action_actualiser -> { synchroniserMoi(); charger(); true }
        R.id.action_masquer_faits -> {
            // Toggling the filter needs no network call: afficher refilters the points already
            // held.
            session.masquerFaits = !session.masquerFaits
            invalidateOptionsMenu()
            afficher()
            true
        }
        R.id.action_terminer -> { terminerTournee(); true }
        R.id.action_clients -> {
            startActivity(Intent(this, ClientsActivity::class.java))
            true
        }
        R.id.action_navigation -> { choisirAppliNavigation(); true }
        R.id.action_demandes -> {
            startActivity(Intent(this, DemandesActivity::class.java))
            true
        }
        R.id.action_mode_nuit -> { ModeNuit.choisir(this); true }
        R.id.action_supprimer_compte -> { ouvrirSuppressionCompte(); true }
        R.id.action_deconnexion -> { deconnecter(); true }
        else -> super.onOptionsItemSelected(item)
    }

    private fun demanderPermissionsSiBesoin() {
        val liste = mutableListOf<String>()
        // Both location levels are requested together whenever PositionService reports location as
        // not allowed.
        if (!PositionService.permissionOk(this)) {
            liste.add(Manifest.permission.ACCESS_FINE_LOCATION)
            liste.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // The notification permission exists only from Android 13 (TIRAMISU); nothing is launched
        // when every permission is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            liste.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (liste.isNotEmpty()) demandePermissions.launch(liste.toTypedArray())
    }

    @SuppressLint("MissingPermission")
    private fun demarrerGps() {
        // The flag is set before registering, so a failure on one provider still leaves the
        // listener counted as registered and arreterGps will remove it.
        if (ecouteGps || !PositionService.permissionOk(this)) return
        ecouteGps = true
        // GPS and network providers feed the same listener; each enabled provider first delivers
        // its last known fix, then updates at most every 5 seconds and 10 metres, on the main
        // thread.
        for (fournisseur in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (lm.isProviderEnabled(fournisseur)) {
                    lm.getLastKnownLocation(fournisseur)?.let(::surPosition)
                    lm.requestLocationUpdates(
                        fournisseur, 5_000L, 10f, ecouteur, Looper.getMainLooper()
                    )
                }
            } catch (_: Exception) {
                // Fournisseur indisponible : on garde les autres.
            }
        }
        // The status line switches to "searching" or to the accuracy of the seeded fix right away.
        majEtat()
    }

    private fun arreterGps() {
        if (!ecouteGps) return
        try { lm.removeUpdates(ecouteur) } catch (_: Exception) {}
        ecouteGps = false
    }

    private fun surPosition(loc: Location) {
        // Example of the rejection rule: previous fix at ±10 m, new fix at ±25 m taken 30 s later
        // is dropped because 25 > 20; the same fix taken 70 s later is kept. A fix without
        // accuracy is always kept.
        val avant = maPosition
        // Écarte les relevés bien moins précis que le précédent et récents, qui feraient sauter la liste.
        if (avant != null && loc.hasAccuracy() && avant.hasAccuracy() &&
            loc.accuracy > avant.accuracy * 2 && loc.time - avant.time < 60_000
        ) return
        maPosition = loc
        majEtat()
        // Au premier relevé, recharge la liste autour de la position.
        if (avant == null) charger() else afficher()
        // Moves the own-position marker without rebuilding the stop markers.
        majMaPositionCarte()
    }

    /** Le service vient d'envoyer une position : met à jour la position et les passages proches. */
    internal fun surEnvoiService(envoi: PositionBus.EnvoiPosition) {
        // Keeps whichever location has the newer fix time, so an older service fix never overrides
        // a fresher local one; with no position yet the service's is taken.
        maPosition = maPosition?.let { if (envoi.location.time >= it.time) envoi.location else it }
            ?: envoi.location
        // Nearby stops from the service replace entries with the same id; ids absent from the list
        // are ignored, and nothing is merged before the first load has filled points.
        if (envoi.proches.isNotEmpty() && points.isNotEmpty()) {
            val par = envoi.proches.associateBy { it.id }
            points = points.map { par[it.id] ?: it }
            // The queue overlay is reapplied because the server's copies know nothing of passages
            // still kept on the phone.
            points = appliquerAttente(points)
        }
        afficher()
        majMaPositionCarte()
        majEtat()
    }

    // ---------- Liste des passages ----------

    private fun charger() {
        // The previous load is cancelled so that an older reply cannot overwrite a newer one.
        chargement?.cancel()
        actualiser.isEnabled = false
        chargement = scope.launch {
            try {
                // Queued passages are sent first so the fetched list already includes them; a
                // failed flush does not stop the fetch, but cancellation still ends the job.
                try { viderFileAttente() } catch (e: Exception) {
                    if (e is CancellationException) throw e
                }
                // Without a fix, latitude and longitude are sent as null.
                val p = api.points(maPosition?.latitude, maPosition?.longitude, null, true)
                points = appliquerAttente(p)
                // Live data clears the offline marker shown in the status line.
                horsLigneDepuis = null
                afficher()
                // The tour state is loaded only after the list is shown; its own errors are
                // swallowed except session expiry, which lands in the handler below.
                chargerTournee()
            } catch (e: Exception) {
                if (e is CancellationException) return@launch
                // Only a network error falls back to the cache; its first part is the list, its
                // second the save time in milliseconds that the status line shows.
                val cache = if (e is ApiException && e.reseau) api.cachePoints() else null
                // The cache replaces the list only when nothing is shown yet or what is shown
                // already comes from the cache, so a live list is not swapped for an older copy
                // after a passing failure; every other case goes to gererErreur.
                if (cache != null && (points.isEmpty() || horsLigneDepuis != null)) {
                    points = appliquerAttente(cache.first)
                    horsLigneDepuis = cache.second
                    afficher()
                    majEtat(e.message)
                } else {
                    gererErreur(e)
                }
            } finally {
                // Un chargement annulé laisse le bouton à celui qui l'a remplacé.
                if (isActive) actualiser.isEnabled = true
            }
        }
    }

    private fun appliquerAttente(liste: List<Point>): List<Point> {
        // Indexed by point id; when several queued entries share a point, associateBy keeps the
        // last one in queue order.
        val attentes = FileAttente.liste(this).associateBy { it.pointId }
        if (attentes.isEmpty()) return liste
        return liste.map { p ->
            val passage = attentes[p.id] ?: return@map p
            // A queued "signaler" becomes a local report with its reason (default "autre"), queue
            // time and note, signed with the current user's name; any other type marks the stop
            // done and clears its report. Both are flagged enAttente so rows show the pending
            // sign.
            if (passage.type == "signaler") {
                val raison = passage.raison ?: "autre"
                p.copy(
                    signale = Signalement(
                        raison, Raisons.libelle(raison), passage.quand,
                        session.nomUtilisateur, passage.note
                    ),
                    enAttente = true
                )
            } else {
                p.copy(fait = true, signale = null, enAttente = true)
            }
        }
    }

    private suspend fun chargerTournee() {
        try {
            // Tour errors are not shown on their own; session expiry is rethrown so the caller's
            // handler deals with it.
            appliquerTournee(api.tournee())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (e is ApiException && e.sessionExpiree) throw e
        }
    }

    /** Applique l'état d'une tournée et réagit à son cycle de vie. */
    internal fun appliquerTournee(t: Tournee) {
        // Compares the server's state with the session flag so that only transitions act: a start
        // marks the session and starts sharing, an end clears the session, stops the service,
        // clears the last send so the status line drops its share time, and warns the driver.
        val avant = session.enTournee
        tournee = t
        when {
            t.enTournee && !avant -> {
                // Tournée en cours côté serveur : on commence à partager.
                session.enTournee = true
                PositionService.demarrer(this)
            }
            !t.enTournee && avant -> {
                session.terminerTournee()
                PositionService.arreter(this)
                PositionBus.dernierEnvoi.value = null
                signaler(
                    "Votre tournée est terminée : votre position n'est plus partagée.",
                    longue = true
                )
            }
        }
        // Menu and list are redrawn only on a transition, since the end-tour item and the
        // remaining stops depend on the tour state.
        if (t.enTournee != avant) invalidateOptionsMenu()
        majTournee()
        if (t.enTournee != avant) afficher()
    }

    /** Rafraîchit nom, rôle, entreprise et état de tournée depuis le serveur. */
    private fun synchroniserMoi() {
        scope.launch {
            try {
                val data = api.moi()
                // Each field is stored only when present in the reply; absent fields keep their
                // saved values.
                data.optJSONObject("utilisateur")?.let { u ->
                    u.chaine("nom")?.let { session.nomUtilisateur = it }
                    u.chaine("role")?.let { session.role = it }
                }
                data.optJSONObject("entreprise")?.let { e ->
                    e.chaine("nom")?.let { session.nomEntreprise = it }
                }
                session.lireFonctions(data)
                invalidateOptionsMenu()
                // Uses the tour embedded in the reply when there is one, and makes a separate
                // request otherwise.
                val t = data.optJSONObject("tournee")?.let(Tournee::depuis)
                    ?: api.tournee()
                appliquerTournee(t)
            } catch (e: Exception) {
                // Network errors only show in the status line; any other error goes to
                // gererErreur.
                if (e is ApiException && e.reseau) majEtat(e.message) else gererErreur(e)
            }
        }
    }

    /** Distance à l'affichage : réelle depuis la position du GPS, sinon estimée par le serveur. */
    private fun distance(p: Point): Double? {
        val mp = maPosition
        if (mp != null && p.lat != null && p.lon != null) {
            // Location.distanceBetween writes the distance in metres into r[0]; the server's
            // estimate is used when there is no fix or the stop has no coordinates, and null comes
            // back when neither exists.
            val r = FloatArray(1)
            Location.distanceBetween(mp.latitude, mp.longitude, p.lat, p.lon, r)
            return r[0].toDouble()
        }
        return p.distanceM
    }

    internal fun afficher() {
        // The next stop is computed from all points, not the filtered list, so hiding done stops
        // never changes it.
        val restants = arretsRestants()
        val suivant = restants.firstOrNull()
        prochainId = suivant?.id
        val base = if (session.masquerFaits) points.filterNot { it.fait } else points
        // Sort example: stops with an unknown position go last whatever their name; known stops at
        // 300 m and 1.2 km keep that order; a missing distance counts as Double.MAX_VALUE, and
        // ties fall back to the name.
        affiches = base.sortedWith(
            compareBy<Point> { !it.positionConnue }
                .thenBy { distance(it) ?: Double.MAX_VALUE }
                .thenBy { it.nom }
        )
        // The whole list is redrawn because every new fix can reorder it.
        adaptateur.notifyDataSetChanged()
        vide.visibility = if (affiches.isEmpty()) View.VISIBLE else View.GONE
        // The message only shows when nothing is displayed: still loading, no stops at all, or
        // every stop hidden by the filter.
        vide.text = when {
            points.isEmpty() && (chargement?.isActive == true) -> "Chargement des clients…"
            points.isEmpty() -> "Aucun client pour votre entreprise."
            else -> "Tous les clients sont faits. Décochez « Masquer les faits » pour les revoir."
        }
        // Progress, navigation bar and map are refreshed after affiches and prochainId are set,
        // since they read them.
        majProgression()
        majNavigation(restants)
        majCarte()
    }

    // ---------- Carte ----------

    private fun basculerVue() {
        session.vueCarte = !session.vueCarte
        // Clearing the framing makes the next map draw reframe, so switching to the map always
        // centres it again.
        carteCadree = null
        majVue()
        invalidateOptionsMenu()
        // In list mode majCarte returns at once, so this only redraws when switching to the map.
        majCarte()
    }

    private fun majVue() {
        carte.visibility = if (session.vueCarte) View.VISIBLE else View.GONE
        liste.visibility = if (session.vueCarte) View.GONE else View.VISIBLE
    }

    private fun majMaPositionCarte() {
        // Drawn only in map mode, and nothing happens before the first fix.
        if (!::carte.isInitialized || !session.vueCarte) return
        val mp = maPosition ?: return
        val m = marqueMoi ?: Marker(carte).also {
            it.icon = Carte.maPosition(this)
            it.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            it.title = "Vous êtes ici"
            it.setInfoWindow(null)
            marqueMoi = it
        }
        m.position = GeoPoint(mp.latitude, mp.longitude)
        // Re-added after majCarte cleared the overlays; the check keeps the same marker from being
        // added twice.
        if (m !in carte.overlays) carte.overlays.add(m)
        carte.invalidate()
    }

    private fun majCarte() {
        if (!::carte.isInitialized || !session.vueCarte) return
        // All stop markers are rebuilt from affiches, so stops hidden from the list vanish from
        // the map too, and stops without a known position are left out.
        carte.overlays.clear()
        val places = affiches.filter { it.positionConnue }
        val marine = ContextCompat.getColor(this, R.color.marine)
        val vert = ContextCompat.getColor(this, R.color.vert)
        val accent = ContextCompat.getColor(this, R.color.accent)
        val signale = ContextCompat.getColor(this, R.color.signale)
        // Les passages à faire passent au-dessus, le prochain au-dessus de tous.
        var prochaine = false
        // Sort keys: done stops first (false sorts before true on !fait), then stops to do, with
        // the next stop last in its group; markers added later are drawn over earlier ones.
        places.sortedWith(compareBy({ !it.fait }, { it.id == prochainId })).forEach { p ->
            if (p.id == prochainId) prochaine = true
            // State priority is done, then reported, then next, then to do; a next stop that is
            // reported therefore shows as reported.
            val etat = when {
                p.fait -> "fait"
                p.signale != null -> "signale"
                prochaine -> "prochain"
                else -> "afaire"
            }
            carte.overlays.add(Marker(carte).apply {
                position = GeoPoint(p.lat!!, p.lon!!)
                // Each state's icon is built once and then reused; the next-stop icon is larger,
                // 40 against 28, and uses a different inner colour.
                icon = icones.getOrPut(etat) {
                    val texte = when (etat) {
                        "prochain" -> "▶"
                        "fait" -> "✓"
                        "signale" -> "!"
                        else -> ""
                    }
                    val couleur = when (etat) {
                        "prochain" -> accent
                        "fait" -> vert
                        "signale" -> signale
                        else -> marine
                    }
                    Carte.pastille(this@TourneeActivity, texte, couleur, if (prochaine) 40 else 28,
                        if (prochaine) ContextCompat.getColor(this@TourneeActivity, R.color.glace) else Color.WHITE)
                }
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                title = p.nom
                // A marker tap opens the same sheet as a list row; returning true marks the click
                // as handled.
                setOnMarkerClickListener { _, _ -> ouvrirPoint(p); true }
            })
            prochaine = false
        }
        // The own-position marker was removed by the clear above and is put back on top.
        majMaPositionCarte()

        // Cadre la carte sur les clients les plus proches, pas sur toute la ville.
        val moi = maPosition?.let { GeoPoint(it.latitude, it.longitude) }
        // The map frames on the stops alone until the first fix, then once more including the
        // driver; later fixes never move the view.
        val signature = if (moi != null) "position" else "clients"
        when {
            signature != carteCadree && places.isNotEmpty() -> {
                // Example: with 40 stops shown, the view covers the CARTE_PROCHES nearest ones
                // plus the driver's position, not all 40.
                val proches = places.sortedBy { distance(it) ?: Double.MAX_VALUE }.take(CARTE_PROCHES)
                Carte.cadrer(carte, proches.map { GeoPoint(it.lat!!, it.lon!!) } + listOfNotNull(moi))
                carteCadree = signature
            }
            // With no stops, the map centres on the driver without recording a framing, so the
            // first stops to arrive reframe it.
            places.isEmpty() && carteCadree == null && moi != null ->
                Carte.cadrer(carte, listOf(moi))
        }
        carte.invalidate()
    }

    // ---------- Avancement de la tournée ----------

    /** Clients restants de la tournée. Vide si aucune tournée n'est en cours. */
    private fun arretsRestants(): List<Point> =
        if (session.enTournee) Navigation.arretsRestants(points, maPosition) else emptyList()

    /** Faits et total de la tournée, ou null si aucune tournée n'a commencé. */
    private fun compte(): Pair<Int, Int>? {
        val t = tournee ?: return null
        // A finished tour that has a start time still yields counts; only a tour neither running
        // nor ever started gives null.
        if (!t.enTournee && t.debut == null) return null
        return t.faits to t.total
    }

    private fun majProgression() {
        // Guards calls made before the views are bound.
        if (!::progressionBloc.isInitialized) return
        val c = compte()
        // Hidden when there are no counts or the total is zero, which also keeps pourcentage from
        // dividing by zero.
        if (c == null || c.second == 0) { progressionBloc.visibility = View.GONE; return }
        val (faits, total) = c
        val pct = pourcentage(faits, total)
        progressionBloc.visibility = View.VISIBLE
        progression.setProgressCompat(pct, true)
        progressionPourcent.text = "$pct %"

        // Example: 7 done of 9 gives "7 sur 9 faits · reste 2" at 77 %; done reaching or exceeding
        // the total switches to the finished wording.
        val morceaux = mutableListOf(
            if (faits >= total) "Tous les clients sont faits : $total sur $total ✓"
            else "$faits sur $total faits · reste ${total - faits}"
        )
        // Extra pieces appear only when some stops are marked not done or when several drivers
        // share the tour.
        tournee?.takeIf { it.pasFaits > 0 }?.let { morceaux.add("${it.pasFaits} pas fait(s)") }
        tournee?.takeIf { it.chauffeurs > 1 }?.let { morceaux.add("${it.chauffeurs} chauffeurs") }
        progressionTexte.text = morceaux.joinToString(" · ")
    }

    private fun pourcentage(faits: Int, total: Int) =
        if (total > 0) (faits * 100 / total).coerceIn(0, 100) else 0

    private fun majNavigation(restants: List<Point> = arretsRestants()) {
        // Outside a tour the remaining list is empty, so the bar is hidden.
        barreNavigation.visibility = if (restants.isEmpty()) View.GONE else View.VISIBLE
        val suivant = restants.firstOrNull() ?: return
        // The distance part is appended only when a distance is known.
        val loin = distance(suivant)?.let { " · ${formaterDistance(it)}" }.orEmpty()
        prochain.text = "▶ Prochain : ${suivant.nom}$loin"

        // Le bouton de tournée n'est proposé qu'avec Google Maps.
        val google = Navigation.appli(this, session.appliNavigation) == Navigation.GOOGLE
        // The whole-tour button also needs at least two remaining stops.
        tourneeBouton.visibility =
            if (google && restants.size > 1) View.VISIBLE else View.GONE
        // Au-delà de 10 arrêts, le libellé annonce les 10 suivants.
        tourneeBouton.text = when {
            restants.size > Navigation.ARRETS_MAX ->
                "${getString(R.string.toute_la_tournee)} (${Navigation.ARRETS_MAX} suiv.)"
            else ->
                "${getString(R.string.toute_la_tournee)} (${restants.size})"
        }
    }

    private fun naviguerTournee() {
        val restants = arretsRestants()
        // The stop count for the warning is taken from the remaining list, not from the ordered
        // one passed to Navigation.tournee.
        val arrets = Navigation.enchainer(restants, maPosition)
        guider {
            val lances = Navigation.tournee(this, arrets)
            // Example: 12 stops remain and 8 are sent, so the driver is told to relaunch after the
            // last one; when all or none are sent, no such message appears.
            if (lances in 1 until restants.size) {
                signaler(
                    "$lances arrêts envoyés à Google Maps ; relancez « Toute la tournée » " +
                        "après le dernier.",
                    longue = true
                )
            }
            // Returns whether anything was launched, so guider can report that no navigation app
            // opened.
            lances > 0
        }
    }

    private fun choisirAppliNavigation() {
        // Google Maps and Waze are offered only when installed; AUTRE is always in the list.
        val choix = buildList {
            if (Navigation.googleInstalle(this@TourneeActivity)) add(Navigation.GOOGLE)
            if (Navigation.wazeInstalle(this@TourneeActivity)) add(Navigation.WAZE)
            add(Navigation.AUTRE)
        }
        // When the saved app is not in the list, indexOf gives -1 and no item is preselected.
        val courante = Navigation.appli(this, session.appliNavigation)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.appli_navigation)
            .setSingleChoiceItems(
                choix.map(Navigation::nomAppli).toTypedArray(),
                choix.indexOf(courante)
            ) { d, i ->
                session.appliNavigation = choix[i]
                majNavigation()
                d.dismiss()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    // ---------- État et tournée ----------

    /** Propose le passage suivant juste après un « fait ». */
    private fun proposerSuivant(fait: Point, avis: String) {
        // Called after the stop has been set done in points, so the remaining list reflects that
        // update.
        val suivant = arretsRestants().firstOrNull()
        val titre = "✓ ${fait.nom} marqué fait"
        val progression = compte()?.let { (faits, total) ->
            "Tournée : $faits sur $total faits (${pourcentage(faits, total)} %)"
        }
        if (suivant == null) {
            // Counts stops that are not done but carry a report; any such stops change the closing
            // message.
            val bloques = points.count { !it.fait && it.signale != null }
            val fin = if (bloques > 0)
                "Plus aucun client à faire, sauf $bloques signalé(s) « pas fait »."
            else
                "Tous les clients de l'entreprise sont faits."
            MaterialAlertDialogBuilder(this)
                .setTitle(titre)
                .setMessage(listOfNotNull(avis, progression, "", fin).joinToString("\n"))
                .setNegativeButton(R.string.plus_tard, null)
                .setPositiveButton(R.string.terminer_tournee) { _, _ -> terminerTournee() }
                .show()
            return
        }
        val loin = distance(suivant)?.let { " (à ${formaterDistance(it)})" }.orEmpty()
        MaterialAlertDialogBuilder(this)
            .setTitle(titre)
            .setMessage(
                listOfNotNull(
                    avis, progression, "", "Prochain : ${suivant.nom}$loin", suivant.adresse
                ).joinToString("\n")
            )
            .setNegativeButton(R.string.plus_tard, null)
            .setPositiveButton(R.string.y_aller) { _, _ -> naviguer(suivant) }
            .show()
    }

    private fun majTournee() {
        // Guards calls made before the views are bound.
        if (!::tourneeTexte.isInitialized) return
        supportActionBar?.title = getString(R.string.app_name)
        // The subtitle joins user name and company, skipping whichever is null.
        supportActionBar?.subtitle = listOfNotNull(session.nomUtilisateur, session.nomEntreprise)
            .joinToString(" · ")
        val enCours = session.enTournee
        // L'écran reste allumé pendant une tournée.
        if (enCours) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // heureLocale gives the time alone when the tour started today, otherwise day, month and
        // time.
        val heureDebut = tournee?.depuis?.let(::heureLocale)
        tourneeTexte.text = when {
            enCours && heureDebut != null -> "Tournée en cours depuis $heureDebut"
            enCours -> "Tournée en cours"
            (tournee?.chauffeurs ?: 0) > 0 -> "${getString(R.string.aucune_tournee)} pour vous"
            else -> getString(R.string.aucune_tournee)
        }
        terminerBouton.visibility = if (enCours) View.VISIBLE else View.GONE
        commencerBouton.visibility = if (enCours) View.GONE else View.VISIBLE
        majProgression()
        majEtat()
    }

    internal fun majEtat(erreurReseau: String? = null) {
        // Flow collectors and permission callbacks can call this before the views exist.
        if (!::etat.isInitialized) return
        val morceaux = mutableListOf<String>()
        // Pieces joined with " · ", for example "GPS ± 12 m · position partagée à 19:10 · ⏳ 2
        // passage(s) à envoyer".
        if (!PositionService.permissionOk(this)) {
            morceaux.add("Position refusée : autorisez la localisation dans les réglages pour trier les clients par distance.")
        } else {
            val mp = maPosition
            morceaux.add(
                if (mp == null) "Recherche du signal GPS…"
                else "GPS ± ${if (mp.hasAccuracy()) mp.accuracy.toInt() else "?"} m"
            )
            if (session.enTournee) {
                val envoi = PositionBus.dernierEnvoi.value
                morceaux.add(
                    if (envoi != null)
                        "position partagée à ${HEURE.format(Instant.ofEpochMilli(envoi.quand).atZone(ZoneId.systemDefault()))}"
                    else "partage de position actif"
                )
            }
        }
        horsLigneDepuis?.let {
            morceaux.add("📴 hors ligne : liste de ${HEURE.format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()))}")
        }
        FileAttente.enAttente.value.takeIf { it > 0 }?.let {
            morceaux.add("⏳ $it passage(s) à envoyer")
        }
        (erreurReseau ?: PositionBus.erreur.value)?.let { morceaux.add("⚠ $it") }
        etat.text = morceaux.joinToString(" · ")
    }

    private fun commencerTournee() {
        // Disabled while the current state is fetched; the finally block re-enables it whether the
        // fetch succeeds or fails.
        commencerBouton.isEnabled = false
        scope.launch {
            val t = try {
                // The state is fetched before asking, so the dialog can offer to continue or to
                // reset.
                api.tournee().also { tournee = it }
            } catch (e: Exception) {
                gererErreur(e); return@launch
            } finally { commencerBouton.isEnabled = true }

            val partage = "Votre position sera partagée avec votre entreprise jusqu'à la fin de la tournée."
            // Three cases: the server proposes a new tour, so the driver confirms a reset; some
            // stops are done, so item 0 continues and item 1 resets; otherwise a plain
            // confirmation, naming the drivers already on the tour.
            when {
                t.proposerNouvelle -> MaterialAlertDialogBuilder(this@TourneeActivity)
                    .setTitle("Commencer une nouvelle tournée ?")
                    .setMessage(
                        "Tous les clients de l'entreprise" +
                            (if (t.total > 0) " (${t.total})" else "") +
                            " seront à faire.\n\n$partage"
                    )
                    .setNegativeButton("Annuler", null)
                    .setPositiveButton("Commencer") { _, _ -> lancerTournee(reinitialiser = true) }
                    .show()
                t.faits > 0 -> MaterialAlertDialogBuilder(this@TourneeActivity)
                    .setTitle("Commencer la tournée")
                    .setItems(
                        arrayOf(
                            "Continuer la tournée en cours (${t.faits} sur ${t.total} faits)",
                            "Nouvelle tournée (tous les clients redeviennent à faire)"
                        )
                    ) { _, quoi -> lancerTournee(reinitialiser = quoi == 1) }
                    .setNegativeButton("Annuler", null)
                    .show()
                else -> MaterialAlertDialogBuilder(this@TourneeActivity)
                    .setTitle("Commencer la tournée ?")
                    .setMessage(
                        (if (t.chauffeurs > 0)
                            "Vous rejoignez la tournée en cours (${t.chauffeurs} chauffeur(s)).\n\n"
                        else "") + partage
                    )
                    .setNegativeButton("Annuler", null)
                    .setPositiveButton("Commencer") { _, _ -> lancerTournee(reinitialiser = false) }
                    .show()
            }
        }
    }

    private fun lancerTournee(reinitialiser: Boolean) {
        // Missing permissions are requested without waiting; the tour starts either way.
        if (!PositionService.permissionOk(this)) demanderPermissionsSiBesoin()
        scope.launch {
            try {
                appliquerTournee(api.commencerTournee(reinitialiser))
                // Covers the case where the session already counted as in tour, when
                // appliquerTournee starts nothing itself.
                if (session.enTournee) PositionService.demarrer(this@TourneeActivity)
                signaler(
                    if (reinitialiser)
                        "Nouvelle tournée commencée : tous les clients sont à faire."
                    else
                        "Tournée commencée. Votre position est partagée avec votre entreprise.",
                    longue = true
                )
                // Reloads so the list shows the reset or joined state.
                charger()
            } catch (e: Exception) { gererErreur(e) }
        }
    }

    private fun terminerTournee() {
        // The remaining count only feeds the reminder; ending the tour is allowed with stops left.
        val reste = arretsRestants().size
        val rappel = if (reste > 0) "Il reste $reste client(s) à faire.\n\n" else ""
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.terminer_tournee)
            .setMessage(rappel + "Terminer votre tournée ? Votre position ne sera plus partagée.")
            .setNegativeButton("Annuler", null)
            .setPositiveButton(R.string.terminer) { _, _ ->
                // The tour ends only with the server's reply; sharing then stops.
                scope.launch { terminerEtAppliquer() }
            }
            .show()
    }

    private fun deconnecter() {
        // Warns when passages are still queued, because confirming logout clears the queue before
        // closing the session.
        val enAttente = FileAttente.liste(this).size
        if (enAttente > 0) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Passages pas encore envoyés")
                .setMessage(
                    "$enAttente passage(s) gardé(s) hors ligne n'ont pas encore été envoyés. " +
                        "En vous déconnectant, ils seront perdus."
                )
                .setNegativeButton("Rester connecté", null)
                .setPositiveButton("Me déconnecter") { _, _ ->
                    FileAttente.effacer(this)
                    deconnecterMaintenant()
                }
                .show()
            return
        }
        // With an empty queue, logout proceeds without asking.
        deconnecterMaintenant()
    }

    private fun deconnecterMaintenant() {
        scope.launch {
            try {
                api.deconnexion()
            } catch (e: Exception) {
                // Hors ligne : on ferme la session locale quand même.
            }
            // Goes back to the login screen even when the server call failed.
            retourConnexion()
        }
    }

    // ---------- Fiche d'un point ----------

    private fun ouvrirPoint(p: Point) {
        // Built from the Point passed in; the sheet is not refreshed if the list changes while it
        // is open.
        val dlg = BottomSheetDialog(this)
        val vue = layoutInflater.inflate(R.layout.sheet_point, null)
        vue.findViewById<TextView>(R.id.nom).text = p.nom
        vue.findViewById<TextView>(R.id.adresse).text = p.adresse ?: "Adresse inconnue"
        vue.findViewById<TextView>(R.id.client).text =
            if (p.client.nom.isBlank()) "" else "Client : ${p.client.nom}"

        val infos = mutableListOf<String>()
        // Example info lines: "À 850 m", "✓ Fait (pas encore envoyé)".
        infos.add(distance(p)?.let { "À ${formaterDistance(it)}" } ?: "Position inconnue")
        infos.add(
            if (p.fait) "✓ Fait" + if (p.enAttente) " (pas encore envoyé)" else ""
            else "À faire"
        )
        p.signale?.let { s ->
            infos.add(
                "⚠ Pas fait : ${s.libelle}" +
                    (s.date?.let(::formaterDate)?.let { " ($it)" } ?: "") +
                    (if (s.note.isBlank()) "" else " — ${s.note}")
            )
        }
        if (p.approximatif) infos.add("⚠ Position approximative (centre de la rue ou du secteur)")
        p.dernierPassage?.let { d -> formaterDate(d)?.let { infos.add("Dernier passage : $it") } }
        vue.findViewById<TextView>(R.id.infos).text = infos.joinToString("\n")

        vue.findViewById<TextView>(R.id.consignes).apply {
            text = p.consignes ?: ""
            visibility = if (p.consignes.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        vue.findViewById<MaterialButton>(R.id.naviguer).apply {
            // Navigation.navigable decides whether the navigate button is usable for this stop.
            isEnabled = Navigation.navigable(p)
            setOnClickListener { naviguer(p) }
        }
        vue.findViewById<MaterialButton>(R.id.fait).apply {
            // A stop already done gets a different label, and the same flow records another pass.
            text = getString(if (p.fait) R.string.marquer_fait_encore else R.string.marquer_fait)
            setOnClickListener { dlg.dismiss(); marquerFait(p) }
        }
        vue.findViewById<MaterialButton>(R.id.message).setOnClickListener {
            dlg.dismiss(); ouvrirMessage(p)
        }
        vue.findViewById<MaterialButton>(R.id.signaler).setOnClickListener {
            dlg.dismiss(); signalerProbleme(p)
        }
        vue.findViewById<MaterialButton>(R.id.fiche).apply {
            // The client sheet is offered only for a client id above zero.
            visibility = if (p.client.id > 0) View.VISIBLE else View.GONE
            setOnClickListener { dlg.dismiss(); ouvrirClient(p.client.id) }
        }
        vue.findViewById<MaterialButton>(R.id.appeler).apply {
            val tel = p.client.telephone
            // The call button is hidden when the client has no phone number.
            visibility = if (tel != null) View.VISIBLE else View.GONE
            text = "${getString(R.string.appeler)} ${tel.orEmpty()}"
            setOnClickListener { tel?.let(::appeler) }
        }
        vue.findViewById<MaterialButton>(R.id.placer).apply {
            // Only owners may correct a position; a saved correction reloads the list through
            // placement.
            visibility = if (session.proprietaire) View.VISIBLE else View.GONE
            setOnClickListener { dlg.dismiss(); placerPoint(p) }
        }
        vue.findViewById<MaterialButton>(R.id.dicter).apply {
            // Dictation follows the session's feature flag; a long press skips speech and goes
            // straight to typing.
            visibility = if (session.dicteeIa) View.VISIBLE else View.GONE
            setOnClickListener { dlg.dismiss(); dicter(p) }
            setOnLongClickListener { dlg.dismiss(); ecrireDictee(p); true }
        }

        dlg.setContentView(vue)
        // Opened fully expanded, and skipCollapsed makes a downward drag hide the sheet instead of
        // collapsing it.
        dlg.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dlg.behavior.skipCollapsed = true
        dlg.show()
    }

    private fun naviguer(p: Point) {
        guider { Navigation.allerA(this, p, session.appliNavigation) }
    }

    /** Au retour de l'appli de navigation, rouvre la fiche de l'arrêt indiqué s'il n'est pas encore fait. */
    private fun ouvrirArretGuide() {
        val id = RetourAppli.aOuvrir(this) ?: return
        // Searches only the points already loaded; an unknown id or a stop already done opens
        // nothing.
        points.firstOrNull { it.id == id && !it.fait }?.let(::ouvrirPoint)
    }

    // ---------- Dictée vocale + IA ----------

    private fun dicter(p: Point) {
        // Free-form recognition in Canadian French, with the stop's name in the prompt.
        val intention = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-CA")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "${getString(R.string.dicter_invite)} : ${p.nom}")
        }
        // Stored before launching so the result callback knows which stop the speech belongs to.
        pointDicte = p
        try {
            reconnaissance.launch(intention)
        } catch (e: ActivityNotFoundException) {
            // With no recognizer installed, the pending stop is cleared and the typed fallback
            // opens instead.
            pointDicte = null
            signaler("Aucune reconnaissance vocale sur ce téléphone : écrivez plutôt.", longue = true)
            ecrireDictee(p)
        }
    }

    /** Saisie clavier de l'intention quand la reconnaissance vocale n'existe pas. */
    private fun ecrireDictee(p: Point) {
        val champ = EditText(this).apply {
            hint = getString(R.string.dicter_invite)
            minLines = 2
            // Text with sentence capitals over several lines.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        val encadre = FrameLayout(this).apply {
            // Side padding of 20 dp and top padding of 8 dp, converted by Carte.dp.
            val marge = Carte.dp(this@TourneeActivity, 20)
            setPadding(marge, Carte.dp(this@TourneeActivity, 8), marge, 0)
            addView(champ)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(p.nom)
            .setView(encadre)
            .setNegativeButton("Annuler", null)
            .setPositiveButton("Interpréter") { _, _ ->
                val texte = champ.text?.toString()?.trim().orEmpty()
                // An empty text is ignored and nothing is sent.
                if (texte.isNotEmpty()) interpreterDictee(p, texte)
            }
            .show()
    }

    /** Envoie la phrase à l'IA et convertit sa compréhension en une action locale. */
    private fun interpreterDictee(p: Point, texte: String) {
        // Not cancelable, so no other action starts before the reply; it is dismissed on both
        // success and failure.
        val attente = MaterialAlertDialogBuilder(this)
            .setTitle("🎤 « $texte »")
            .setMessage("L'IA lit votre dictée…")
            .setCancelable(false)
            .show()
        scope.launch {
            try {
                val d = api.dictee(p.id, texte)
                attente.dismiss()
                // Chaque action passe par le même dialogue qu'à la main.
                val resume = d.resume.takeIf { it.isNotBlank() }
                val message = d.messageClient?.takeIf { it.isNotBlank() }
                // Each understood action opens the same dialog as the manual button, prefilled
                // with the note, the understood summary and any dictated message; an unknown
                // action offers to dictate again.
                when (d.action) {
                    "fait" -> marquerFait(p, note = d.note, compris = resume, messageDicte = message)
                    "pas_fait" -> signalerProbleme(
                        p, raisonDictee = d.raison, note = d.note, compris = resume,
                        messageDicte = message
                    )
                    "message" -> ouvrirMessage(
                        p, texteInitial = message ?: d.note.takeIf { it.isNotBlank() }
                    )
                    else -> MaterialAlertDialogBuilder(this@TourneeActivity)
                        .setTitle("Dictée non comprise")
                        .setMessage(
                            (resume ?: "Je n'ai pas compris quoi faire.") +
                                "\n\nUtilisez les boutons, ou dictez de nouveau."
                        )
                        .setNegativeButton("Fermer", null)
                        .setPositiveButton("Dicter de nouveau") { _, _ -> dicter(p) }
                        .show()
                }
            } catch (e: Exception) {
                attente.dismiss(); gererErreur(e)
            }
        }
    }

    // ---------- Actions sur un passage : saisie, file d'attente, acquittement ----------

    /** Ouvre la saisie du passage, puis met la liste et la tournée à jour localement. */
    private fun marquerFait(
        p: Point,
        note: String? = null,
        compris: String? = null,
        messageDicte: String? = null
    ) = dialogueFait(p, note, compris) { notifie, enAttente ->
        val texte = when {
            // Queued passages get the offline wording; sent ones list who the server notified.
            enAttente -> "Pas de réseau : le passage est gardé sur le téléphone et partira tout seul."
            else -> texteAvis(notifie)
        }
        // Avance le compte local de la tournée sans attendre le serveur.
        if (!p.fait) tournee = tournee?.let {
            it.copy(
                faits = (it.faits + 1).coerceAtMost(it.total),
                // Un client signalé qui devient fait sort des « pas faits ».
                pasFaits = if (p.signale != null) (it.pasFaits - 1).coerceAtLeast(0) else it.pasFaits
            )
        }
        points = points.map {
            // The local copy is set done with its report cleared and the pending flag from the
            // send.
            if (it.id == p.id) it.copy(fait = true, signale = null, enAttente = enAttente)
            else it
        }
        afficher()
        majEtat()
        // A dictated message opens only when the passage was really sent; otherwise a tour
        // proposes the next stop, and outside a tour a message confirms the pass.
        when {
            // Un message dicté s'ouvre à la place de la suite.
            messageDicte != null && !enAttente -> ouvrirMessage(p, texteInitial = messageDicte)
            session.enTournee -> proposerSuivant(p, texte)
            else -> signaler("✓ ${p.nom} marqué fait. $texte", longue = true)
        }
    }

    private fun signalerProbleme(
        p: Point,
        raisonDictee: String? = null,
        note: String? = null,
        compris: String? = null,
        messageDicte: String? = null
    ) = dialogueSignaler(p, raisonDictee, note, compris) { raison, enAttente ->
        if (p.signale == null && !p.fait) tournee = tournee?.let { it.copy(pasFaits = it.pasFaits + 1) }
        points = points.map {
            // The local report is dated now, signed with the current user and carries an empty
            // note.
            if (it.id == p.id) it.copy(
                signale = Signalement(
                    raison,
                    Raisons.libelle(raison),
                    FileAttente.maintenant(),
                    session.nomUtilisateur,
                    ""
                ),
                enAttente = enAttente
            ) else it
        }
        afficher()
        majEtat()

        // Propose d'avertir le client ; un message dicté remplace le message type.
        val texte = messageDicte ?: Raisons.messageClient(raison)
        val joignable = p.client.smsOk || p.client.courrielOk
        // Queued reports only get a short notice; with a text and a reachable client, the driver
        // may write to the client; otherwise the driver is told the office sees it.
        when {
            enAttente -> signaler(
                "Pas de réseau : le signalement partira tout seul.", longue = true
            )
            texte != null && joignable -> MaterialAlertDialogBuilder(this)
                .setTitle("⚠ ${p.nom} : pas fait (${Raisons.libelle(raison).lowercase()})")
                .setMessage("Prévenir le client ?\n\n« $texte »")
                .setNegativeButton(R.string.plus_tard, null)
                .setPositiveButton("Écrire au client") { _, _ ->
                    ouvrirMessage(p, texteInitial = texte)
                }
                .show()
            else -> signaler(
                "⚠ ${p.nom} : pas fait (${Raisons.libelle(raison).lowercase()}). " +
                    "Le bureau le voit sur le tableau de bord.",
                longue = true
            )
        }
    }

    private fun ouvrirMessage(p: Point, texteInitial: String? = null) {
        val vue = layoutInflater.inflate(R.layout.dialog_message, null)
        val modelesView = vue.findViewById<ChipGroup>(R.id.modeles)
        val texte = vue.findViewById<EditText>(R.id.texte)
        texteInitial?.let(texte::setText)
        val canaux = vue.findViewById<RadioGroup>(R.id.canaux)
        val sms = vue.findViewById<RadioButton>(R.id.canal_sms)
        val courriel = vue.findViewById<RadioButton>(R.id.canal_courriel)
        val auto = vue.findViewById<RadioButton>(R.id.canal_auto)
        val avertissement = vue.findViewById<TextView>(R.id.avertissement)

        val c = p.client
        // Each channel is enabled only when the client accepts it; automatic needs at least one.
        sms.isEnabled = c.smsOk
        courriel.isEnabled = c.courrielOk
        auto.isEnabled = c.smsOk || c.courrielOk
        // Automatic is preselected when both channels work, otherwise the single one available;
        // nothing is checked when neither works.
        when {
            c.smsOk && c.courrielOk -> canaux.check(R.id.canal_auto)
            c.smsOk -> canaux.check(R.id.canal_sms)
            c.courrielOk -> canaux.check(R.id.canal_courriel)
        }
        val joignable = c.smsOk || c.courrielOk
        avertissement.visibility = if (joignable) View.GONE else View.VISIBLE
        // Sans moyen de le joindre, choisir un canal n'a plus de sens.
        canaux.visibility = if (joignable) View.VISIBLE else View.GONE
        vue.findViewById<View>(R.id.canal_titre).visibility = canaux.visibility

        // Cached templates fill the chips at once; otherwise they are fetched in the background
        // and fill the chips when they arrive, with failures ignored except session expiry.
        modeles?.let { remplirModeles(modelesView, it, texte) }
            ?: scope.launch {
                try {
                    modeles = api.modeles().also { remplirModeles(modelesView, it, texte) }
                } catch (e: Exception) {
                    if (e is ApiException && e.sessionExpiree) gererErreur(e)
                }
            }

        // The title uses the client's name, falling back to the stop's name when it is blank.
        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle("Message à ${c.nom.ifBlank { p.nom }}")
            .setView(vue)
            .setNegativeButton("Annuler", null)
            .setPositiveButton("Envoyer", null)
            .create()
        dlg.setOnShowListener {
            val envoyer = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
            // Sending is blocked when the client has no reachable channel.
            envoyer.isEnabled = joignable
            envoyer.setOnClickListener {
                val message = texte.text?.toString()?.trim().orEmpty()
                if (message.isEmpty()) {
                    texte.error = "Écrivez un message ou choisissez un modèle."
                    return@setOnClickListener
                }
                // With no channel checked, the message goes as "auto".
                val canal = when (canaux.checkedRadioButtonId) {
                    R.id.canal_sms -> "sms"
                    R.id.canal_courriel -> "courriel"
                    else -> "auto"
                }
                // Disabled to prevent a double send; the dialog and the button are handed to the
                // sending code.
                envoyer.isEnabled = false
                scope.launch { envoyerEtAfficher(p, canal, message, dlg, envoyer) }
            }
        }
        dlg.show()
    }

    private fun remplirModeles(groupe: ChipGroup, liste: List<String>, texte: EditText) {
        // Cleared first so that a refill does not duplicate chips.
        groupe.removeAllViews()
        liste.forEach { m ->
            groupe.addView(Chip(this).apply {
                text = m
                isCheckable = false
                setEnsureMinTouchTargetSize(true) // cible tactile minimale
                // A chip replaces the whole text and puts the cursor at its end.
                setOnClickListener { texte.setText(m); texte.setSelection(texte.text.length) }
            })
        }
    }

    internal fun montrerResultat(r: ResultatMessage) {
        // One line per channel attempt; without per-channel details a single general line is
        // shown.
        val lignes = if (r.envois.isEmpty()) {
            listOf(if (r.ok) "Message envoyé." else "Le message n'a pas été envoyé.")
        } else {
            r.envois.map {
                // Any state other than "envoye" counts as a failure; an example line is "SMS : ✓
                // envoyé".
                val etat = if (it.etat == "envoye") "✓ envoyé" else "✗ échec"
                "${nomCanal(it.canal)} : $etat" +
                    (it.erreur?.let { e -> "\n   $e" } ?: "")
            }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(if (r.ok) "Message envoyé" else "Échec de l'envoi")
            .setMessage(lignes.joinToString("\n"))
            .setPositiveButton("OK", null)
            .show()
    }

    // ---------- Saisie d'un passage : fait, pas fait, photo ----------

    /** Dialogue « fait » : note, photo, puis envoi ; hors ligne, le passage est mis en file. */
    private fun dialogueFait(
        p: Point, note: String?, compris: String?, suite: (notifie: List<String>, enAttente: Boolean) -> Unit
    ) {
        val vue = layoutInflater.inflate(R.layout.dialog_fait, null)
        val champ = vue.findViewById<EditText>(R.id.note)
        // The dictated note, when there is one, prefills the field.
        note?.let(champ::setText)
        montrerCompris(vue, compris)
        val photo = brancherPhoto(vue)
        MaterialAlertDialogBuilder(this)
            .setTitle("✓ ${p.nom}")
            .setView(vue)
            .setNegativeButton("Annuler", null)
            .setPositiveButton(R.string.marquer_fait) { _, _ ->
                val texte = champ.text?.toString()?.trim().orEmpty()
                // The photo is read at the moment of confirmation, so a retake or removal done
                // before that counts.
                val octets = photo()
                scope.launch {
                    // A null result means the error was already shown, so nothing is updated; a
                    // queued passage has no notified list and gets an empty one.
                    val (notifie, enAttente) = envoyerOuGarder(p, "fait", texte, null, octets) { cle ->
                        api.marquerFait(p.id, texte, octets, null, cle)
                    } ?: return@launch
                    suite(notifie.orEmpty(), enAttente)
                }
            }
            .show()
    }

    /** Dialogue « pas fait » : raison, note, photo, puis envoi ; hors ligne, mis en file. */
    private fun dialogueSignaler(
        p: Point, raison: String?, note: String?, compris: String?, suite: (raison: String, enAttente: Boolean) -> Unit
    ) {
        val vue = layoutInflater.inflate(R.layout.dialog_signaler, null)
        val raisons = vue.findViewById<RadioGroup>(R.id.raisons)
        // Maps each generated button id back to its reason code.
        val codes = HashMap<Int, String>()
        Raisons.liste.forEach { (code, libelle) ->
            val bouton = RadioButton(this).apply { id = View.generateViewId(); text = libelle }
            codes[bouton.id] = code
            raisons.addView(bouton)
            // The dictated reason is preselected when it matches one in the list.
            if (code == raison) raisons.check(bouton.id)
        }
        val champ = vue.findViewById<EditText>(R.id.note)
        note?.let(champ::setText)
        montrerCompris(vue, compris)
        val photo = brancherPhoto(vue)
        MaterialAlertDialogBuilder(this)
            .setTitle("⚠ ${p.nom} : pas fait")
            .setView(vue)
            .setNegativeButton("Annuler", null)
            .setPositiveButton(R.string.pas_fait) { _, _ ->
                // Sans raison cochée, le signalement part comme « autre ».
                val choisie = codes[raisons.checkedRadioButtonId] ?: "autre"
                val texte = champ.text?.toString()?.trim().orEmpty()
                val octets = photo()
                scope.launch {
                    val (_, enAttente) = envoyerOuGarder(p, "signaler", texte, choisie, octets) { cle ->
                        api.signaler(p.id, choisie, texte, octets, null, cle)
                    } ?: return@launch
                    suite(choisie, enAttente)
                }
            }
            .show()
    }

    /**
     * Envoie un passage avec sa clé d'envoi ; sans réseau, il est gardé dans la file d'attente.
     * Rend la réponse et « en attente », ou null quand l'erreur a été montrée.
     */
    private suspend fun <T> envoyerOuGarder(
        p: Point, type: String, note: String, raison: String?, photo: ByteArray?, envoi: suspend (cle: String) -> T
    ): Pair<T?, Boolean>? {
        // The key is created before the attempt and stored in the queue entry when the network
        // fails, so the later retry carries the same key.
        val cle = FileAttente.nouvelleCle()
        return try {
            envoi(cle) to false
        } catch (e: Exception) {
            // Only network errors queue the passage with its note, reason and photo; any other
            // error is shown and null is returned.
            if (e is ApiException && e.reseau) {
                FileAttente.ajouter(this, FileAttente.Envoi(
                    cle, type, p.id, p.nom, FileAttente.maintenant(), note, raison, null), photo)
                // Queued: no server reply, flagged as pending.
                null to true
            } else { gererErreur(e); null }
        }
    }

    /** Ce que la dictée a compris, en tête du dialogue. */
    private fun montrerCompris(vue: View, compris: String?) {
        vue.findViewById<TextView>(R.id.aide).apply {
            text = "🎤 ${compris.orEmpty()}"
            // Hidden when the dictation understood nothing.
            visibility = if (compris != null) View.VISIBLE else View.GONE
        }
    }

    /** Branche le bouton photo, l'aperçu et « retirer » d'un dialogue ; rend la photo retenue. */
    private fun brancherPhoto(vue: View): () -> ByteArray? {
        // The photo lives in this closure; the returned lambda reads its current value each time
        // it is called.
        var photo: ByteArray? = null
        val bouton = vue.findViewById<MaterialButton>(R.id.photo)
        val bloc = vue.findViewById<View>(R.id.apercu_bloc)
        fun montrer() {
            bloc.visibility = if (photo != null) View.VISIBLE else View.GONE
            photo?.let { vue.findViewById<ImageView>(R.id.apercu).setImageBitmap(Photos.bitmap(it)) }
            bouton.setText(if (photo != null) R.string.reprendre_photo else R.string.ajouter_photo)
        }
        // A new capture replaces the previous photo and refreshes the preview.
        bouton.setOnClickListener { prendrePhoto { photo = it; montrer() } }
        vue.findViewById<View>(R.id.retirer_photo).setOnClickListener { photo = null; montrer() }
        return { photo }
    }

    private fun prendrePhoto(suite: (ByteArray) -> Unit) {
        // Each capture gets a new file and URI for the camera to write into.
        val (fichier, uri) = Photos.nouveauFichier(this)
        // Stored before any permission request so the grant callback can continue the same
        // capture.
        photoAttendue = PhotoAttendue(fichier, uri, suite)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionCamera.launch(Manifest.permission.CAMERA)
            return
        }
        try {
            prisePhoto.launch(uri)
        } catch (e: ActivityNotFoundException) {
            // Without a camera app, the pending photo is dropped and the driver is told.
            photoAttendue = null
            signaler("Aucun appareil photo sur ce téléphone.")
        }
    }

    /** La ligne qui dit qui le serveur a avisé du passage. */
    private fun texteAvis(notifie: List<String>): String =
        if (notifie.isEmpty()) "Le client n'a pas été avisé."
        else "Avis envoyé : ${notifie.joinToString(", ")}."

    /** Envoie les passages gardés hors ligne, montre les refus définitifs ; rend le nombre envoyé. */
    private suspend fun viderFileAttente(): Int {
        // Returns the sent count and the refusal messages; refusals are shown together in one
        // dialog.
        val (envoyes, echecs) = FileAttente.envoyer(this)
        if (echecs.isNotEmpty()) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Passages refusés par le serveur")
                .setMessage(echecs.joinToString("\n"))
                .setPositiveButton("OK", null)
                .show()
        }
        // Callers reload the list when this count is above zero.
        return envoyes
    }

    // ---------- Autres actions ----------

    /** Lance la navigation ; prévient quand aucune appli n'a pu s'ouvrir. */
    private fun guider(lancer: () -> Boolean) {
        // The lambda reports whether an app was launched; false shows a long notice.
        if (!lancer()) signaler("Aucune application de navigation n'a pu s'ouvrir.", longue = true)
    }

    private fun ouvrirClient(id: Int) {
        // The client id is passed under the "client_id" extra.
        startActivity(Intent(this, ClientActivity::class.java).putExtra("client_id", id))
    }

    private fun appeler(tel: String) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tel")))
        } catch (e: ActivityNotFoundException) {
            signaler("Aucune application de téléphone sur cet appareil.")
        }
    }

    private fun placerPoint(p: Point) {
        // The result comes back to placement, which reloads the list after a saved correction.
        placement.launch(PlacerActivity.intention(this, p))
    }

    /** La suppression du compte se fait sur le site du serveur. */
    private fun ouvrirSuppressionCompte() {
        try {
            // Opens the account deletion page of the configured server in a browser.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${session.serveur}/web/compte/supprimer")))
        } catch (e: ActivityNotFoundException) {
            signaler("Aucun navigateur n'est disponible sur cet appareil.")
        }
    }

    /**
     * Reads affiches and prochainId directly from the activity, so it reflects the last afficher.
     */
    private inner class PointsAdaptateur :
        RecyclerView.Adapter<PointsAdaptateur.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val distance: TextView = v.findViewById(R.id.distance)
            val nom: TextView = v.findViewById(R.id.nom)
            val adresse: TextView = v.findViewById(R.id.adresse)
            val client: TextView = v.findViewById(R.id.client)
            val fait: TextView = v.findViewById(R.id.fait)
            val consignes: TextView = v.findViewById(R.id.consignes)
            val prochain: TextView = v.findViewById(R.id.prochain_badge)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_point, parent, false))

        override fun getItemCount() = affiches.size

        override fun onBindViewHolder(h: VH, position: Int) {
            val p = affiches[position]
            // Larger text for a real distance, smaller for the two-line "position inconnue".
            h.distance.textSize = if (p.positionConnue) 18f else 13f
            h.distance.text = when {
                !p.positionConnue -> "position\ninconnue"
                else -> distance(p)?.let(::formaterDistance) ?: "—"
            }
            h.nom.text = p.nom
            h.adresse.apply {
                text = p.adresse ?: ""
                // Masquée quand l'adresse est vide.
                visibility = if (p.adresse.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            h.client.apply {
                text = p.client.nom
                visibility = if (p.client.nom.isBlank()) View.GONE else View.VISIBLE
            }

            // The badge shows for done or reported stops; done wins, both in text and in its green
            // colour.
            h.fait.visibility = if (p.fait || p.signale != null) View.VISIBLE else View.GONE
            h.fait.text = when {
                p.fait && p.enAttente -> "✓ fait ⏳"
                p.fait -> getString(R.string.fait)
                else -> "⚠ pas fait" + if (p.enAttente) " ⏳" else ""
            }
            // mutate keeps the tint from spreading to other rows that share the same background
            // drawable.
            h.fait.background.mutate().setTint(ContextCompat.getColor(
                h.itemView.context, if (p.fait) R.color.vert else R.color.signale
            ))
            h.consignes.apply {
                text = p.consignes ?: ""
                visibility = if (p.consignes.isNullOrBlank()) View.GONE else View.VISIBLE
            }

            // Le prochain passage se voit d'un coup d'œil dans la tournée.
            val estProchain = p.id == prochainId
            h.prochain.visibility = if (estProchain) View.VISIBLE else View.GONE
            (h.itemView as MaterialCardView).apply {
                strokeColor = ContextCompat.getColor(
                    context, if (estProchain) R.color.accent else R.color.bordure
                )
                // Stroke of 3 dp for the next stop and 1 dp otherwise, converted to pixels with
                // the screen density.
                strokeWidth = ((if (estProchain) 3 else 1) * resources.displayMetrics.density).toInt()
            }
            // Done stops are faded so stops to do stand out.
            h.itemView.alpha = if (p.fait) 0.6f else 1f
            h.itemView.setOnClickListener { ouvrirPoint(p) }
        }
    }

    companion object {
        /** Nombre de clients les plus proches sur lesquels la carte est cadrée. */
        private const val CARTE_PROCHES = 15

        /**
         * 24-hour time used in the status line.
         */
        private val HEURE: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.CANADA_FRENCH)
        /** « 19 h 10 ». */
        private val HEURE_TOURNEE: DateTimeFormatter =
            DateTimeFormatter.ofPattern("H 'h' mm", Locale.CANADA_FRENCH)
        /**
         * Day, short month and time, used for reports and last passes.
         */
        private val DATE: DateTimeFormatter =
            DateTimeFormatter.ofPattern("d MMM à HH:mm", Locale.CANADA_FRENCH)
        private val DATE_TOURNEE: DateTimeFormatter =
            DateTimeFormatter.ofPattern("d MMM à H 'h' mm", Locale.CANADA_FRENCH)

        /**
         * Examples: 850.4 m gives "850 m", 2345 m gives "2,3 km" with the Canadian French comma,
         * 12500 m gives "12 km" truncated.
         */
        fun formaterDistance(m: Double): String = when {
            m < 1000 -> "${m.toInt()} m"
            m < 10_000 -> "%.1f km".format(Locale.CANADA_FRENCH, m / 1000)
            else -> "${(m / 1000).toInt()} km"
        }

        /** Libellé d'un canal d'envoi. */
        fun nomCanal(c: String) = when (c) {
            "sms" -> "SMS"
            "courriel" -> "Courriel"
            "auto" -> "Automatique"
            else -> c
        }

        /** Lit une date ISO 8601, avec ou sans décalage horaire (sans décalage : UTC). */
        private fun instant(iso: String): Instant? = runCatching { Instant.parse(iso) }
            .recoverCatching { OffsetDateTime.parse(iso).toInstant() }
            .recoverCatching { LocalDateTime.parse(iso.replace(' ', 'T')).toInstant(ZoneOffset.UTC) }
            .getOrNull()

        /**
         * Null when the text cannot be parsed in any of the accepted forms.
         */
        fun formaterDate(iso: String): String? = instant(iso)
            ?.let { DATE.format(it.atZone(ZoneId.systemDefault())) }

        /** L'heure seule, ou la date si ce n'est plus d'aujourd'hui (« 12 mai à 19 h 10 »). */
        fun heureLocale(iso: String): String? = instant(iso)?.let {
            // Compares the local date with today to pick the time-only or the dated pattern.
            val z = it.atZone(ZoneId.systemDefault())
            (if (z.toLocalDate() == LocalDate.now()) HEURE_TOURNEE else DATE_TOURNEE).format(z)
        }
    }
}
