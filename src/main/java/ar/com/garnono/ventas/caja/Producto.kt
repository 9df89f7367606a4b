package ar.com.garnono.ventas.caja

/**
 * codigo and codigoBalanza are nullable; callers must handle either being absent.
 */
data class Producto(
    val id: Long,
    val codigo: String?,
    val nombre: String,
    val precio: Long,
    val iva: Double,
    /** true = el producto se vende por peso. */
    val pesable: Boolean,
    /** Código con el que la etiqueta de la balanza nombra este producto. */
    val codigoBalanza: String?
)
