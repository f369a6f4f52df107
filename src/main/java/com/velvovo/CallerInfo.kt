/*
 * Caller details shown on the card; blank fields are left out.
 */
package com.velvovo

data class CallerInfo(
    val numeroLlamante: String,
    val nombre: String,
    val apellido: String,
    val correo: String,
    val direccion: String,
)
