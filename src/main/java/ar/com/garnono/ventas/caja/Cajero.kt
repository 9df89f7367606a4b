package ar.com.garnono.ventas.caja

/** Cajero local; la clave se guarda como hash. */
data class Cajero(val id: Long, val nombre: String, val usuario: String, val claveHash: String)
