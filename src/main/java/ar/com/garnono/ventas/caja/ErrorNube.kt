package ar.com.garnono.ventas.caja

/** Falla al hablar con la nube, con el código que la acompaña. */
class ErrorNube(val codigo: Int, mensaje: String) : Exception(mensaje)
