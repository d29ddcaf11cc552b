package com.renvorio.deneigepro

import android.widget.Button
import androidx.appcompat.app.AlertDialog

// Envoie le message du point ; en cas d'erreur, le bouton est réactivé et l'erreur traitée.
internal suspend fun TourneeActivity.envoyerEtAfficher(
    point: Point, canal: String, msg: String, dlg: AlertDialog, envoyer: Button,
) {
    // On a failed send the dialog stays open and the button is re-enabled for another try.
    val res = try { api.envoyerMessage(point.id, canal, msg) }
              catch (e: Exception) { envoyer.isEnabled = true; gererErreur(e); return }
    // Errors while dismissing or showing the result also re-enable the button.
    try {
        dlg.dismiss()
        montrerResultat(res)
    } catch (e: Exception) {
        envoyer.isEnabled = true
        gererErreur(e)
    }
}
