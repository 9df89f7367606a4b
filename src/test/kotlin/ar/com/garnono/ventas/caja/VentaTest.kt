/*
 * Drives sales through the screen after linking and logging in as Ana. It covers codes typed as
 * key presses, a manual code, a free sale by department, quantity changes, charging with a
 * surcharge, cancelling, the theme and leaving. Charged sales are checked against what NubeFalsa
 * receives.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VentaTest {
    private val servidores = ServidoresLocales()
    private val regla = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(servidores).around(regla)

    /**
     * Waits up to 10 s until no node shows the text, for rows that must disappear.
     */
    private fun sinTexto(texto: String) = regla.waitUntil(10_000) { regla.onAllNodes(hasText(texto)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun unaClaveMalaSeRechazaYLaBuenaHaceEntrar() {
        regla.vincular()
        regla.tocar("Ana")
        regla.escribir("Contraseña", "9999")
        regla.tocar("Ingresar")
        regla.esperar("Contraseña incorrecta.")
        // Volver goes back to the cashier grid, shown by another cashier's name.
        regla.tocar("Volver")
        regla.esperar("Carla")
        regla.tocar("Ana")
        regla.escribir("Contraseña", "1234")
        regla.tocar("Ingresar")
        regla.esperar("Atiende Ana")
    }

    @Test
    fun elLectorYElCodigoAManoCarganElTicket() {
        regla.ingresar()
        regla.leer("7790070012050")
        regla.leer("7790070012050")
        // With leading zeros, it is expected to find the same $ 980 product as 779, going by the
        // total below.
        regla.leer("00779")
        regla.leer("2000123012506")
        regla.esperar("1,25 kg · etiqueta de balanza")
        // The scale code alone is refused for a product sold by weight.
        regla.leer("2000123")
        regla.esperar("Queso cremoso se vende por peso: leé la etiqueta de la balanza.")
        regla.leer("123456")
        regla.esperar("No hay un producto con el código 123456")
        regla.tocar("Código a mano")
        regla.escribir("Código", "7790580327403")
        regla.tocar("Confirmar")
        regla.esperar("Galletitas de agua")
        // 2 × 4.200 + 980 + 1,25 kg × 8.900 + 1.150
        regla.esperar("Total $ 21.655")
    }

    @Test
    fun ventaLibreDeUnDepartamento() {
        regla.ingresar()
        regla.tocar("Venta libre: Verdulería")
        // Decimal comma, as the total shows it.
        regla.escribir("Importe de Verdulería", "150,50")
        regla.tocar("Confirmar")
        regla.esperar(hasText("Verdulería"))
        regla.esperar("Total $ 150,50")
    }

    @Test
    fun masYMenosCambianLaCantidadYElTotal() {
        regla.ingresar()
        regla.leer("779")
        regla.tocar("+")
        regla.esperar("Total $ 1.960")
        regla.tocar("−")
        regla.esperar("Total $ 980")
        // Minus at quantity 1 removes the row.
        regla.tocar("−")
        sinTexto("Leche entera 1 l")
        regla.esperar("Total $ 0")
    }

    @Test
    fun cobrarConRecargoMuestraElTicketHastaLaVentaNueva() {
        regla.ingresar()
        regla.leer("7790070012050")
        regla.leer("779")
        regla.tocar("Crédito")
        regla.esperar("Venta N° 1")
        // 4.200 + 980 = 5.180; a 10 % credit surcharge is 518, so the total is 5.698.
        regla.esperar("Productos: $ 5.180")
        regla.esperar("Recargo Crédito: $ 518")
        regla.esperar("Total: $ 5.698")
        regla.esperar("Cobrado con Crédito")
        // The charged ticket stays on screen until Nueva venta starts an empty one.
        regla.tocar("Nueva venta")
        regla.esperar("Total $ 0")
        regla.waitUntil(10_000) { servidores.nube.ventas.size == 1 }
        // The payment method reaches NubeFalsa by its enum name.
        assertEquals("CREDITO", servidores.nube.ventas[0].getJSONArray("pagos").getJSONObject(0).getString("medio"))
    }

    @Test
    fun cancelarVentaVaciaElTicketSinCobrar() {
        regla.ingresar()
        regla.leer("779")
        regla.esperar("Total $ 980")
        regla.tocar("Cancelar venta")
        sinTexto("Leche entera 1 l")
        regla.esperar("Total $ 0")
        // A cancelled sale never reaches NubeFalsa.
        assertEquals(0, servidores.nube.ventas.size)
    }

    @Test
    fun elTemaOscuroQuedaDespuesDeReiniciar() {
        regla.ingresar()
        regla.tocar("Tema oscuro")
        regla.esperar("Tema claro")
        // Recreating the activity must keep the dark theme, shown by the button that now offers
        // the light one.
        regla.activityRule.scenario.recreate()
        regla.esperar("Tema claro")
    }

    @Test
    fun salirSeNiegaConUnaVentaCargadaYSinEllaVuelveALaGrilla() {
        regla.ingresar()
        regla.leer("779")
        regla.tocar("Salir")
        // Leaving is refused while a sale is loaded; after cancelling, it goes back to choosing
        // the cashier.
        regla.esperar("Terminá o cancelá la venta antes de salir.")
        regla.tocar("Cancelar venta")
        regla.tocar("Salir")
        regla.esperar("¿Quién atiende?")
    }
}
