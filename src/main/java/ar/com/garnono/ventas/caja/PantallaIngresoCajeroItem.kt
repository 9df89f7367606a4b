/*
 * Draws one cashier card in a lazy grid. The class holds the cashier list, the colour scheme and
 * two shared states. Its invoke operator is called by the grid with an item index and builds a
 * rounded row showing the cashier's initial and name. A tap on the row runs a SeleccionarCajero
 * handler built from that cashier and the same error and chosen states.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Una tarjeta de cajero en la grilla de la pantalla de ingreso. */
class PantallaIngresoCajeroItem(
    private val items: List<Cajero>,
    private val colores: ColorScheme,
    private val error: MutableState<String?>,
    private val elegido: MutableState<Cajero?>
) {
    /**
     * Runs as an extension on LazyGridItemScope, so it can only be called inside a grid item;
     * index must lie within items or the lookup throws.
     */
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The card's content and its click handler both come from this one cashier.
        val c = items[index]
        // Al tocar la tarjeta se elige este cajero.
        val alElegir = remember(c) { SeleccionarCajero(c, error, elegido) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(colores.surface)
                .clickable(onClick = alElegir)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Círculo con la inicial del cajero.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(colores.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                // take(1) on an empty name yields an empty string, leaving the circle blank; for
                // example "ana" shows "A".
                Text(
                    c.nombre.take(1).uppercase(),
                    color = colores.onPrimaryContainer,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // Long names wrap to at most two lines and then end in an ellipsis.
            Text(
                c.nombre,
                color = colores.onSurface,
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
