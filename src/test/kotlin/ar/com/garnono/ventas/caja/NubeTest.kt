/*
 * Runs the caja against NubeFalsa. Linking and selling go through the screen. Catalogue paging, a
 * revoked token and a change of commerce go through a Caja and Sincronizador pair built by armar,
 * and each checks what ends up in Base.
 */
package ar.com.garnono.ventas.caja

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import stubs.NubeFalsa
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NubeTest {
    private val servidores = ServidoresLocales()
    private val regla = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(servidores).around(regla)

    /**
     * Lazy, so it is first built inside a test, after the rules have started the servers and the
     * activity.
     */
    private val base by lazy { Base(ApplicationProvider.getApplicationContext()) }

    @Test
    fun unCodigoMaloMuestraElMensajeDeLaNubeYElBuenoLlevaALosCajeros() {
        regla.escribir("Código de vínculo", "111111")
        regla.tocar("Vincular")
        // NubeFalsa's message is matched as a prefix, since esperar looks for substrings; the
        // typed code must stay in the field.
        regla.esperar("El código no existe o ya se usó.")
        regla.onNode(hasSetTextAction() and hasText("111111")).assertExists()

        regla.vincular()
        regla.esperar("Bruno")
        regla.esperar("Productos: 6")
        // Both the screen and Base must show the six active products; the commerce id is stored as
        // text.
        assertEquals(6, base.cantidadProductos())
        assertEquals("7", base.dato("comercio_id"))
    }

    @Test
    fun laSincronizacionBajaElCatalogoYSubeCadaVenta() {
        regla.ingresar()
        regla.esperar("Sincronizada a las")
        // The seed's two customers must be in the clientes table after the first sync.
        assertEquals(2, base.readableDatabase.rawQuery("select count(*) from clientes", null).use { it.moveToFirst(); it.getInt(0) })
        regla.leer("779")
        regla.tocar("Efectivo")
        regla.esperar("Venta N° 1")
        regla.waitUntil(10_000) { servidores.nube.ventas.size == 1 }
        regla.esperar("Ventas sin subir: 0")
        // 980 pesos for the product read as 779, in hundredths.
        assertEquals(98000L, servidores.nube.ventas[0].getLong("total"))
    }

    /** Caja y Sincronizador como los une MainActivity, sin pantalla. */
    private fun armar(): Pair<Caja, Sincronizador> {
        val nube = Nube { base.dato("token") }
        val caja = Caja(base, nube)
        // Unconfined runs launched coroutines on the calling thread until they first suspend; the
        // token lambda reads Base each time it is called.
        return caja to Sincronizador(CoroutineScope(Dispatchers.Unconfined), base, caja, nube)
    }

    @Test
    fun bajaPorPaginasYDespuesSoloLoCambiadoDesdeElCursor() = runBlocking {
        val (caja, sincronizador) = armar()
        assertNull(caja.vincular("482913", "prueba"))
        sincronizador.sincronizar()
        // 7 productos de a 2 por página; el inactivo no se guarda.
        assertEquals(6, base.cantidadProductos())
        assertEquals(3, caja.config!!.cajeros.size)
        // The saved cursor must be a recent time, within the last two minutes.
        val cursor = OffsetDateTime.parse(base.dato("cursor_productos"))
        assertTrue(cursor.isAfter(OffsetDateTime.now().minusMinutes(2)) && cursor.isBefore(OffsetDateTime.now()))

        // Todo lo de la nube es anterior al cursor: la vuelta siguiente no trae nada.
        base.writableDatabase.delete("productos", null, null)
        sincronizador.sincronizar()
        // Nothing comes back because NubeFalsa sends only rows changed at or after the cursor, and
        // an empty answer is not a sync error.
        assertEquals(0, base.cantidadProductos())
        assertNull(caja.errorSincronizacion)
    }

    @Test
    fun unTokenRevocadoOlvidaElVinculoConSuMotivo() = runBlocking {
        // NubeFalsa never issued this token, so it answers 401.
        base.guardarDato("token", "revocado")
        val (caja, sincronizador) = armar()
        sincronizador.sincronizar()
        assertFalse(caja.vinculada)
        assertNull(base.dato("token"))
        assertTrue(caja.avisoVinculo!!.startsWith("Esta caja fue desvinculada desde el celular"))
    }

    @Test
    fun otroComercioBorraElCatalogoPeroNoLaNumeracion() = runBlocking {
        val (caja, sincronizador) = armar()
        caja.vincular("482913", "prueba")
        sincronizador.sincronizar()
        assertEquals(6, base.cantidadProductos())

        // Otro comercio antes: se borra lo ajeno, pero no la numeración.
        base.guardarDato("comercio_id", "99")
        base.guardarDato("numero_venta", "41")
        // Un código nuevo, de otra nube falsa.
        val otra = NubeFalsa().use {
            System.setProperty("caja.nube", it.direccion)
            Caja(base, Nube { base.dato("token") }).also { otra -> assertNull(otra.vincular("482913", "prueba")) }
        }
        // Linking to a different commerce must clear the products and the stored config but keep
        // the sale number.
        assertEquals(0, base.cantidadProductos())
        assertNull(otra.config)
        assertNull(base.dato("config"))
        assertEquals("41", base.dato("numero_venta"))
    }
}
