/*
 * Turns a per-item content-type lambda into a lookup by row position.
 */
package ar.com.garnono.ventas.caja

internal class RenglonTipo(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
