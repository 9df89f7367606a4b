package ar.com.garnono.ventas.caja

/** Clave del cajero en la posición dada. */
internal class IngresoClave(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws if index lies outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
