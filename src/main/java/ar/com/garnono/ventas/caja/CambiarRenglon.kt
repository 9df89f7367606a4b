package ar.com.garnono.ventas.caja

/** Cambia la cantidad de un renglón. */
internal class CambiarRenglon(
    private val caja: Caja,
    private val renglon: Renglon,
) : (Int) -> Unit {
    /**
     * No range check here, so zero or negative cantidad goes straight to caja.cambiar.
     */
    override fun invoke(cantidad: Int) {
        caja.cambiar(renglon, cantidad)
    }
}
