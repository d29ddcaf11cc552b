package com.renvorio.deneigepro

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/** Parent de tous les écrans : session, API, coroutines de l'écran et retour à la connexion. */
open class BaseActivity : AppCompatActivity() {

    val session by lazy { Session(this) }
    val api by lazy { Api(this) }

    /** Coroutines sur le fil principal, annulées avec l'écran. */
    val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Le mode nuit choisi s'applique avant que l'écran ne se dessine.
        ModeNuit.appliquer(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    fun signaler(msg: String, longue: Boolean = false) {
        Toast.makeText(this, msg, if (longue) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /** Session expirée : retour à la connexion ; sinon le message de l'erreur. */
    fun gererErreur(e: Exception) {
        if (e is CancellationException) return
        if (e is ApiException && e.sessionExpiree) retourConnexion(e.message)
        else signaler(e.message ?: "Erreur inattendue.", longue = true)
    }

    /** Arrête le partage, oublie la session et ouvre la connexion, sans retour possible. */
    fun retourConnexion(message: String? = null) {
        PositionService.arreter(this)
        session.effacer()
        PositionBus.dernierEnvoi.value = null
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra(LoginActivity.EXTRA_MESSAGE, message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
