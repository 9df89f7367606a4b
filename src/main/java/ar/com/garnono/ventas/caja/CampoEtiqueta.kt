package ar.com.garnono.ventas.caja

/** Campo de una etiqueta: tipo, cantidad de dígitos y de decimales. */
data class CampoEtiqueta(val tipo: String, val digitos: Int, val decimales: Int)
