package com.renvorio.deneigepro

// État d'un envoi sur un canal, avec l'erreur éventuelle.
data class Envoi(val canal: String, val etat: String, val erreur: String?)
