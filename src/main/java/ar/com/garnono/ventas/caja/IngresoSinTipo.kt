package ar.com.garnono.ventas.caja

/** Tipo de contenido por defecto de la grilla del ingreso: ninguno. */
internal object IngresoSinTipo : (Any) -> Nothing? {
    /**
     * Null for every cajero, so the grid uses a single content type.
     */
    override fun invoke(item: Any) = null
}
