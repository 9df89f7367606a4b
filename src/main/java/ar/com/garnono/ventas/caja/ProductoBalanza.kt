package ar.com.garnono.ventas.caja

/** Un producto que se vende por peso. */
data class ProductoBalanza(
    val id: Long,
    val nombre: String,
    val precio: Long,
    val iva: Double
)
