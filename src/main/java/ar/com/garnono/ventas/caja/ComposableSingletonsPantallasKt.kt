/*
 * Holds fixed button labels as composable lambdas, each drawing one Text with a set font size and,
 * for some, bold weight or the theme's error color. Being vals of an object, each lambda is built
 * once and the same instance is reused wherever it is passed, so callers share one definition per
 * label.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("unused", "UnusedReceiverParameter", "UNUSED_ANONYMOUS_PARAMETER", "UnusedReceiver")
object ComposableSingletonsPantallasKt {
  /**
   * The RowScope receiver lets this value be passed directly as the content slot of a Material3
   * Button, whose content parameter has this same receiver type.
   */
  internal val probarDeNuevo: @Composable RowScope.() -> Unit = {
    Text(
        text = "Probar de nuevo",
        fontSize = 16.sp,
    )
  }

  internal val sincronizarAhora: @Composable RowScope.() -> Unit = {
    Text(
        text = "Sincronizar ahora",
        fontSize = 16.sp,
    )
  }

  internal val codigoAMano: @Composable RowScope.() -> Unit = {
    Text(
        text = "Código a mano",
        fontSize = 15.sp,
    )
  }

  /**
   * The color is read from MaterialTheme at composition time, so it follows whatever theme
   * encloses the button rather than a fixed value.
   */
  internal val cancelarVenta: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancelar venta",
        color = MaterialTheme.colorScheme.error,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
  }

  internal val cerrar: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cerrar",
        fontSize = 15.sp,
    )
  }

  internal val volver: @Composable RowScope.() -> Unit = {
    Text(
        text = "Volver",
        fontSize = 16.sp,
    )
  }

  /**
   * Confirmar and Nueva venta use 18sp bold, the largest labels here.
   */
  internal val confirmar: @Composable RowScope.() -> Unit = {
    Text(
        text = "Confirmar",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
  }

  internal val nuevaVenta: @Composable RowScope.() -> Unit = {
    Text(
        text = "Nueva venta",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
  }

  /**
   * This shows the same text as sincronizarAhora but is a separate value, so editing one leaves the
   * other unchanged.
   */
  internal val sincronizarAhoraMenu: @Composable RowScope.() -> Unit = {
    Text(
        text = "Sincronizar ahora",
        fontSize = 16.sp,
    )
  }

  internal val abrirAjustes: @Composable RowScope.() -> Unit = {
    Text(
        text = "Abrir Ajustes de Android",
        fontSize = 16.sp,
    )
  }

  internal val cambiarInicio: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cambiar la pantalla de inicio",
        fontSize = 16.sp,
    )
  }

  /**
   * The bold weight sets this confirmation apart, like siDesvincular below.
   */
  internal val siQuitarBloqueo: @Composable RowScope.() -> Unit = {
    Text(
        text = "Sí, quitar el bloqueo total",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
  }

  internal val siDesvincular: @Composable RowScope.() -> Unit = {
    Text(
        text = "Sí, desvincular",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Uses 15sp, matching codigoAMano and cerrar.
   */
  internal val volverALaCaja: @Composable RowScope.() -> Unit = {
    Text(
        text = "Volver a la caja",
        fontSize = 15.sp,
    )
  }
}
