package com.renvorio.deneigepro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.CustomZoomButtonsDisplay
import org.osmdroid.views.MapView

/** Réglages et marqueurs communs de la carte (OpenStreetMap). */
object Carte {

    private var configuree = false

    /** Configuration minimale d'osmdroid — à faire avant le premier MapView. */
    fun configurer(ctx: Context) {
        // Runs only once per process; later calls keep the first settings, whatever context they
        // pass.
        if (configuree) return
        val app = ctx.applicationContext
        val cfg = Configuration.getInstance()
        cfg.load(app, app.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        // If the version lookup fails, "?" is used so the user agent is still built.
        val version = try {
            @Suppress("DEPRECATION")
            app.packageManager.getPackageInfo(app.packageName, 0).versionName
        } catch (e: Exception) { "?" }
        // Convention d'usage des tuiles OSM : identifier clairement l'application.
        cfg.userAgentValue = "DeneigePro/$version (com.renvorio.deneigepro; +https://appli.example)"
        // Tiles sit under cacheDir, so Android may delete them when storage runs low.
        val base = File(app.cacheDir, "osmdroid")
        cfg.osmdroidBasePath = base
        cfg.osmdroidTileCache = File(base, "tuiles")
        configuree = true
    }

    // Mode nuit : on « assombrit » les tuiles OSM par un filtre de couleur.
    private val FILTRE_NUIT = ColorMatrixColorFilter(ColorMatrix().apply {
        setSaturation(0.2f)
        // Desaturating to 0.2 first keeps the inversion close to grey. Each channel then becomes a
        // constant minus its value: a black pixel turns into (235, 240, 255) and a white one into
        // about (0, 0, 0).
        postConcat(ColorMatrix(floatArrayOf(
            -1f, 0f, 0f, 0f, 235f,
            0f, -1f, 0f, 0f, 240f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f)))
    })

    /** Réglages courants d'une carte : couche, contrôles de zoom, vue initiale. */
    fun preparer(carte: MapView) {
        carte.setTileSource(TileSourceFactory.MAPNIK)
        carte.setMultiTouchControls(true)
        carte.setTilesScaledToDpi(true)
        carte.minZoomLevel = 4.0
        carte.maxZoomLevel = 19.5
        // Boutons + - toujours visibles, en haut à droite.
        carte.zoomController.setVisibility(CustomZoomButtonsController.Visibility.ALWAYS)
        carte.zoomController.display.setPositions(false,
            CustomZoomButtonsDisplay.HorizontalPosition.RIGHT,
            CustomZoomButtonsDisplay.VerticalPosition.TOP)
        // Vue de repli (région de Québec).
        carte.controller.setZoom(13.0)
        carte.controller.setCenter(GeoPoint(46.81, -71.21))
        // Mode nuit appliqué tout de suite aux tuiles.
        if (ModeNuit.actif(carte.context)) carte.overlayManager.tilesOverlay.setColorFilter(FILTRE_NUIT)
    }

    /** Cadre l'ensemble des points donnés. */
    fun cadrer(carte: MapView, positions: List<GeoPoint>) {
        if (positions.isEmpty()) return
        fun faire() {
            if (positions.size == 1) {
                carte.controller.setZoom(17.0)
                carte.controller.setCenter(positions[0])
            } else {
                // Zone agrandie de 25 % pour garder une marge autour des points.
                val box = BoundingBox.fromGeoPointsSafe(positions).increaseByScale(1.25f)
                // The pixel margin stops markers on the box edge from being drawn half outside the
                // view.
                val marge = dp(carte.context, 40)
                carte.zoomToBoundingBox(box, false, marge)
                // Close points are capped at 17.5, near the single-point zoom of 17, instead of
                // zooming in as far as maxZoomLevel.
                if (carte.zoomLevelDouble > 17.5) carte.controller.setZoom(17.5)
            }
        }
        // Tant que la carte n'a pas de taille, on attend sa première mise en page.
        if (carte.width > 0 && carte.height > 0) faire()
        else carte.addOnFirstLayoutListener { _, _, _, _, _ -> faire() }
    }

    /**
     * Pastille de marqueur dessinée à la main : cercle plein à bordure,
     * contenant éventuellement un libellé.
     *
     * @param texte libellé affiché, vide pour une pastille sans inscription.
     * @param couleur remplissage du cercle.
     * @param tailleDp diamètre en dp.
     * @param bordure couleur de la bordure.
     */
    fun pastille(ctx: Context, texte: String, couleur: Int, tailleDp: Int = 30,
                 bordure: Int = Color.WHITE): Drawable {
        val d = ctx.resources.displayMetrics.density
        val taille = (tailleDp * d).toInt()
        val bmp = Bitmap.createBitmap(taille, taille, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val r = taille / 2f
        p.color = Color.argb(70, 0, 0, 0)              // ombre portée discrète
        // The shadow is shifted 1 dp down, with radius r - d so it stays inside the bitmap. At 30
        // dp and density 2, taille is 60 and r is 30, so both shadow and border have radius 28.
        c.drawCircle(r, r + d, r - d, p)
        p.color = bordure
        c.drawCircle(r, r, r - d, p)
        p.color = couleur
        // The fill radius is 3.5 dp less than r, leaving a 2.5 dp border ring, or 5 px at density
        // 2.
        c.drawCircle(r, r, r - 3.5f * d, p)
        if (texte.isNotEmpty()) {
            p.color = Color.WHITE
            p.typeface = Typeface.DEFAULT_BOLD
            p.textAlign = Paint.Align.CENTER
            // Labels of three or more characters get a smaller size so they stay inside the
            // circle.
            p.textSize = taille * (if (texte.length >= 3) 0.34f else 0.44f)
            // Shifting the baseline by half of ascent plus descent puts the middle of the glyphs
            // on r.
            val y = r - (p.descent() + p.ascent()) / 2f // centrage vertical exact
            c.drawText(texte, r, y, p)
        }
        return BitmapDrawable(ctx.resources, bmp)
    }

    /** Point bleu « vous êtes ici ». */
    fun maPosition(ctx: Context): Drawable =
        pastille(ctx, "", Color.parseColor("#1A73E8"), tailleDp = 22)

    /**
     * The result is truncated: 40 dp at density 2.625 gives 105 px.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
}
