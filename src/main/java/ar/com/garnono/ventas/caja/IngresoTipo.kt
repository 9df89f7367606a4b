/*
 * Turns a per-item content-type lambda into a lookup by grid position.
 */
package ar.com.garnono.ventas.caja

internal class IngresoTipo(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
