package ar.com.garnono.ventas.caja

/** Clave del renglón en la posición dada. */
internal class RenglonClave(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within items, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
