/*
 * Checks Caja's rules directly, without a screen. Each test gets a fresh Caja whose Base holds the
 * seed's products and whose config is applied. Tests that need a sale log in as the first cashier.
 */
package ar.com.garnono.ventas.caja

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.NubeFalsa

/** Las reglas de Caja sobre las que descansan el ingreso y la venta, con la config de la nube falsa. */
@RunWith(RobolectricTestRunner::class)
class CajaTest {
    private val semilla = NubeFalsa.semilla()
    /**
     * Takes the same keys NubeFalsa's config call sends, with comercio_id set to 7.
     */
    private val configuracion = Config.desde(
        JSONObject(semilla, arrayOf("cajeros", "departamentos", "recargos", "punto99", "etiquetas")).put("comercio_id", 7)
    )
    private val base = Base(ApplicationProvider.getApplicationContext()).apply { guardarProductos(semilla.getJSONArray("productos")) }
    private val caja = Caja(base, Nube { null }).apply { aplicar(configuracion) }
    private val ana = configuracion.cajeros[0]
    private val almacen = configuracion.departamentos[0]

    /**
     * Logs Ana in with her seeded password; a null result means success.
     */
    private fun ingresada() = caja.apply { assertNull(runBlocking { ingresar(ana, "1234") }) }

    @Test
    fun cincoFallasBloqueanAlCajeroUnMinutoAunConLaClaveBuena() = runBlocking {
        repeat(5) { assertEquals("Contraseña incorrecta.", caja.ingresar(ana, "0000")) }
        // After five wrong tries, even the right password gets the 60-second lockout message, and
        // nobody is logged in.
        assertEquals("Demasiados intentos. Esperá 60 segundos.", caja.ingresar(ana, "1234"))
        assertNull(caja.cajero)
        // Otro cajero no queda bloqueado.
        assertNull(caja.ingresar(configuracion.cajeros[1], "5678"))
    }

    @Test
    fun unaClaveCambiadaConLaVentaCargadaSaleRecienAlCobrar() {
        ingresada().ventaLibre(almacen, 1000)
        // Ana's hash becomes the second cashier's, so 1234 no longer matches. She is expected to
        // stay logged in while a sale is loaded and to be logged out only once it is charged.
        caja.aplicar(configuracion.copy(cajeros = listOf(ana.copy(claveHash = configuracion.cajeros[1].claveHash))))
        assertEquals(ana, caja.cajero)
        caja.cobrar(Medio.EFECTIVO)
        assertNull(caja.cajero)
    }

    @Test
    fun unHashDeOtraFormaNoDejaPasar() {
        assertTrue(Claves.verificar("1234", ana.claveHash))
        // A bare password is not a hash, and a pbkdf2_sha256-shaped string with made-up fields
        // must also fail.
        assertFalse(Claves.verificar("1234", "1234"))
        assertFalse(Claves.verificar("1234", "pbkdf2_sha256\$x\$AA==\$AA=="))
    }

    @Test
    fun etiquetasDeBalanza() {
        ingresada().escanear("2000123012507")
        // Differs from the valid label below only in its last digit.
        assertTrue(caja.aviso!!.startsWith("El dígito verificador no coincide"))
        caja.escanear("2000123999999")
        assertEquals("Da 99,999 kg, más que el tope de 30 kg: revisá los decimales.", caja.aviso)
        caja.escanear("2000999005008")
        assertEquals("No hay un producto pesable con el código de balanza 00999.", caja.aviso)
        // 1,25 kg de queso a $ 8.900 el kilo; dos etiquetas iguales son dos renglones.
        caja.escanear("2000123012506")
        caja.escanear("2000123012506")
        assertNull(caja.aviso)
        // Subtotals are in hundredths: 1,25 × 8.900 = 11.125 pesos = 1112500.
        assertEquals(listOf(1112500L, 1112500L), caja.renglones.map { it.subtotal })
        // Un renglón de balanza no cambia de cantidad: se quita.
        caja.cambiar(caja.renglones[0], 1)
        assertEquals(1, caja.renglones.size)

        // Un diseño con importe impreso ($ 12,50) cobra ese importe y no el precio por kilo.
        val conImporte = DisenoEtiqueta("Importe", "21", listOf(
            CampoEtiqueta("codigo", 5, 0), CampoEtiqueta("importe", 6, 2)), 30000)
        val lectura = Etiquetas.interpretar("21004560012506", listOf(conImporte)) { ProductoBalanza(5, "Pan", 250000, 10.5) }!!
        // 1250 is the printed $ 12,50 in hundredths; the 250000 per-kilo price from the lookup is
        // not used.
        assertEquals(1250L, lectura.cobra)
    }

    @Test
    fun elRecargoRedondeaLaMitadParaArriba() {
        ingresada().ventaLibre(almacen, 1100)
        // 1,5 % de 1.100 es 16,5.
        assertEquals(17L, caja.recargo(Medio.DEBITO))
        caja.ventaLibre(almacen, 134)
        // 1,5 % de 1.234 es 18,51.
        assertEquals(19L, caja.recargo(Medio.DEBITO))
        assertEquals(0L, caja.recargo(Medio.EFECTIVO))
        caja.cobrar(Medio.DEBITO)
        // 1.234 plus the surcharge of 19 gives 1.253; cash adds nothing.
        assertEquals(1253L, caja.ultima!!.total)
    }

    @Test
    fun elPunto99LlevaSuPropiaNumeracionYSoloSiLaConfigLoPermite() {
        ingresada()
        fun cobrar(es99: Boolean): VentaHecha {
            caja.ventaLibre(almacen, 1000)
            caja.punto99 = es99
            caja.cobrar(Medio.EFECTIVO)
            return caja.ultima!!
        }
        assertEquals(1, cobrar(false).numero)
        // A punto99 sale starts its own count at 1 and leaves the normal count alone, so the next
        // normal sale is 2.
        assertEquals(VentaHecha(1, 1000, 0, Medio.EFECTIVO, true), cobrar(true))
        assertEquals(2, cobrar(false).numero)
        caja.aplicar(configuracion.copy(punto99 = false))
        // Once the config forbids punto99, the flag is ignored: the sale takes normal number 3 and
        // is not marked.
        assertEquals(VentaHecha(3, 1000, 0, Medio.EFECTIVO, false), cobrar(true))
        // All four sales, the punto99 one included, count as pending in Base.
        assertEquals(4, base.pendientes())
    }
}
