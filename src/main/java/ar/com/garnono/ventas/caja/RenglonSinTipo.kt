package ar.com.garnono.ventas.caja

/** Tipo de contenido por defecto de los renglones: ninguno. */
internal object RenglonSinTipo : (Any) -> Any? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any) = null
}
