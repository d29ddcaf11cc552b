package com.renvorio.deneigepro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Gestion des photos prises au passage.
 *
 * L'appareil photo écrit dans un fichier dont l'adresse "content://" a été
 * fournie par [nouveauFichier]. [reduire] ramène ensuite le JPEG à un côté
 * de 1600 px au plus, qualité 80, en conservant l'orientation.
 */
object Photos {
    private const val COTE_MAX = 1600
    private const val QUALITE = 80

    /**
     * Prépare un fichier temporaire où l'appareil photo va écrire. On purge au
     * passage les photos de plus d'un jour.
     */
    fun nouveauFichier(ctx: Context): Pair<File, Uri> {
        val dossier = File(ctx.cacheDir, "photos").apply { mkdirs() }
        val vieillissage = 24 * 60 * 60 * 1000L
        // listFiles() returns null when the folder cannot be listed, and then nothing is purged.
        dossier.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > vieillissage }
            ?.forEach { it.delete() }
        val f = File(dossier, "passage_${System.currentTimeMillis()}.jpg")
        val uri: Uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fichiers", f)
        return f to uri
    }

    /**
     * Réduit la photo en JPEG, ou `null` si la source est illisible.
     * Le redimensionnement se fait en deux temps : d'abord un `inSampleSize` qui
     * limite l'allocation mémoire au décodage, puis une mise à l'échelle précise
     * au côté cible, avec la rotation indiquée par l'EXIF.
     */
    fun reduire(f: File): ByteArray? {
        if (!f.exists() || f.length() == 0L) return null
        val bornes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, bornes)
        // The bounds pass decodes no pixels; a non-positive size means the file is not a decodable
        // image.
        if (bornes.outWidth <= 0 || bornes.outHeight <= 0) return null
        var echantillon = 1
        // Halves the sample size while the halved side is still at least COTE_MAX, so the decoded
        // side never drops below the target. For 4000×3000: 4000/2 = 2000 ≥ 1600 gives 2, then
        // 4000/4 = 1000 < 1600 stops, so it decodes at 2000×1500 and is scaled to 1600.
        while (maxOf(bornes.outWidth, bornes.outHeight) / (echantillon * 2) >= COTE_MAX) echantillon *= 2
        val bmp = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = echantillon })
            ?: return null
        val cote = maxOf(bmp.width, bmp.height)
        val matrice = Matrix()
        if (cote > COTE_MAX) matrice.postScale(COTE_MAX.toFloat() / cote, COTE_MAX.toFloat() / cote)
        val angle = try {
            when (ExifInterface(f.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (_: Exception) { 0f }
        if (angle != 0f) matrice.postRotate(angle)
        val traite = if (matrice.isIdentity) bmp else
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrice, true).takeIf { it != bmp }?.also { bmp.recycle() } ?: bmp
        val sortie = ByteArrayOutputStream()
        traite.compress(Bitmap.CompressFormat.JPEG, QUALITE, sortie)
        traite.recycle()
        return sortie.toByteArray()
    }

    fun bitmap(octets: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(octets, 0, octets.size)
}
