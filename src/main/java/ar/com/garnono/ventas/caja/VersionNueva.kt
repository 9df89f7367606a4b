package ar.com.garnono.ventas.caja

import java.io.File

// Una versión nueva: nombre de versión, código de versión y su archivo.
data class VersionNueva(val version: String, val codigo: Int, val archivo: File)
