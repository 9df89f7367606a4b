package ar.com.garnono.ventas.caja

// Una venta cerrada: número, importes y medio de pago.
data class VentaHecha(
    val numero: Int,
    val productos: Long,
    val recargo: Long,
    val medio: Medio,
    val noFiscal: Boolean,
) {
    /**
     * Computed on each read, e.g. 10000 plus 500 gives 10500.
     */
    val total: Long get() = productos + recargo
}
