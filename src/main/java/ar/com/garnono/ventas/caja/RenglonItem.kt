package ar.com.garnono.ventas.caja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Cada renglón del ticket, con su cambio de cantidad recordado por caja y renglón. */
internal class RenglonItem(
    private val items: List<Any>,
    private val caja: Caja,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if items holds anything other than Renglon.
        val renglon = items[index] as Renglon
        // Keyed on caja and renglon so FilaRenglon keeps the same callback across recompositions.
        val onCantidad = remember(caja, renglon) { CambiarRenglon(caja, renglon) }
        FilaRenglon(
            renglon = renglon,
            onCantidad = onCantidad,
        )
    }
}
