/*
 * Draws the label for unlinking this caja as a composable function object that takes a row scope,
 * so it can be passed wherever row content is expected.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The row scope is ignored, and only the held colour scheme affects the text.
 */
internal class DesvincularLabel(private val colores: ColorScheme) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            "Desvincular esta caja",
            color = colores.error,
            fontSize = 16.sp,
        )
    }
}
