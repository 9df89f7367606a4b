/*
 * Covers the technician menu and updates. The menu opens only with the technician code and offers
 * unlinking, lock task mode as device owner and Android settings. A version announced by
 * ServidorActualizaciones is downloaded, checked and handed to the installer.
 * ActualizacionConHashMaloTest announces a hash that does not match the file and expects nothing
 * kept. Each class starts ServidoresLocales before the activity through a RuleChain.
 */
package ar.com.garnono.ventas.caja

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.NubeFalsa
import stubs.ServidorActualizaciones

@RunWith(RobolectricTestRunner::class)
class TecnicoTest {
    private val servidores = ServidoresLocales()
    private val regla = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(servidores).around(regla)

    /**
     * Tries a rejected code first and waits for its error, then enters the accepted one; callers
     * wait for the menu themselves.
     */
    private fun abrirMenu(rechazado: String = "000000", codigo: String = "159357") {
        regla.tocar("Técnico")
        regla.escribir("Código del técnico", rechazado)
        regla.tocar("Confirmar")
        regla.esperar("Código incorrecto.")
        regla.escribir("Código del técnico", codigo)
        regla.tocar("Confirmar")
    }

    @Test
    fun conElCodigoDelTecnicoSeDesvinculaYLaNubeOlvidaElToken() {
        regla.vincular()
        // Read before unlinking so the old token can be tried afterwards.
        val token = Base(regla.activity).dato("token")
        abrirMenu()
        regla.tocar("Desvincular esta caja")
        regla.tocar("Sí, desvincular")
        regla.esperar("Vincular esta caja")
        // NubeFalsa no longer holds any token, and a Nube with the old one gets SinVinculo.
        assertEquals(0, servidores.nube.vinculadas)
        assertThrows(SinVinculo::class.java) { Nube { token }.config() }
    }

    @Test
    fun elCodigoDelTecnicoEsUnAjuste() {
        // El hash de la clave de Ana (1234) como código del técnico.
        System.setProperty("caja.tecnico", NubeFalsa.semilla().getJSONArray("cajeros").getJSONObject(0).getString("clave_hash"))
        try {
            // With the property set, the usual code is rejected and Ana's password, whose hash the
            // property holds, opens the menu.
            abrirMenu(rechazado = "159357", codigo = "1234")
            regla.esperar("Desvincular esta caja")
        } finally {
            // System properties last for the whole test process, so this one is cleared even if
            // the test fails.
            System.clearProperty("caja.tecnico")
        }
    }

    @Test
    fun comoDuenoFijaLaPantallaYElMenuLaLiberaYAbreLosAjustes() {
        val actividad = regla.activity
        val dpm = actividad.getSystemService(DevicePolicyManager::class.java)
        val am = actividad.getSystemService(ActivityManager::class.java)
        val admin = ComponentName(actividad, Administrador::class.java)
        // Robolectric's shadow makes the app device owner; the activity is then stopped and
        // resumed so its resume path runs with that status.
        shadowOf(dpm).setDeviceOwner(admin)
        regla.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // As owner, the activity is expected to allow only its own package and enter locked task
        // mode.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        assertArrayEquals(arrayOf(actividad.packageName), dpm.getLockTaskPackages(admin))

        abrirMenu()
        regla.esperar("Bloqueo total: activo")
        regla.tocar("Quitar el bloqueo total")
        regla.tocar("Sí, quitar el bloqueo total")
        // Lets the unlock finish before the lock state is read.
        regla.waitForIdle()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        assertEquals(0, dpm.getLockTaskPackages(admin).size)

        regla.tocar("Abrir Ajustes de Android")
        // Robolectric records started intents instead of launching them; each button must send its
        // Settings action.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(actividad).nextStartedActivity.action)
        regla.tocar("Cambiar la pantalla de inicio")
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(actividad).nextStartedActivity.action)
    }

    @Test
    fun laVersionNuevaSeBajaVerificadaYPasaAlInstalador() {
        // A global flag, set here so the result does not depend on the order the tests run in.
        EstadoActualizacion.instalando = false
        regla.vincular()
        regla.esperar("Hay una versión nueva: 0.1.11")
        // The downloaded file holds ServidorActualizaciones' default content for 0.1.11, named by
        // code 11.
        assertEquals("caja 0.1.11", File(regla.activity.cacheDir, "caja-11.apk").readText())
        val terminadas = mutableListOf<Boolean>()
        regla.activity.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) = Unit
            override fun onBadgingChanged(id: Int) = Unit
            override fun onActiveChanged(id: Int, activa: Boolean) = Unit
            override fun onProgressChanged(id: Int, progreso: Float) = Unit
            override fun onFinished(id: Int, exito: Boolean) { terminadas += exito }
        })
        regla.tocar("Instalar ahora")
        // La sesión se escribe en un hilo propio, que vuelve por el looper principal.
        repeat(50) { if (terminadas.isEmpty()) { Thread.sleep(100); regla.waitForIdle() } }
        assertEquals(listOf(true), terminadas)
    }

    @Test
    fun unaInstalacionFallidaMuestraSuMensaje() {
        // Sends ResultadoInstalacion a broadcast with the package installer's status and message
        // extras.
        fun resultado(estado: Int, mensaje: String?) = regla.activity.sendBroadcast(
            Intent(regla.activity, ResultadoInstalacion::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, estado)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, mensaje))
        regla.vincular()
        EstadoActualizacion.instalando = true
        // An aborted install shows its own wording, not the message sent; a conflict shows the
        // message as sent.
        resultado(PackageInstaller.STATUS_FAILURE_ABORTED, "no se muestra")
        regla.esperar("No se pudo actualizar: se canceló la instalación.")
        resultado(PackageInstaller.STATUS_FAILURE_CONFLICT, "Hay otra versión firmada distinto.")
        regla.esperar("No se pudo actualizar: Hay otra versión firmada distinto.")
        // The failures must leave the installing flag cleared.
        assertEquals(false, EstadoActualizacion.instalando)
    }
}

@RunWith(RobolectricTestRunner::class)
class ActualizacionConHashMaloTest {
    private val regla = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val reglas: RuleChain = RuleChain
        .outerRule(ServidoresLocales { ServidorActualizaciones(11, "0.1.11", sha256 = "0".repeat(64)) })
        .around(regla)

    @Test
    fun unArchivoQueNoDaElHashAnunciadoSeDescarta() {
        // La descarga local tarda mucho menos que esto.
        repeat(30) { Thread.sleep(100); regla.waitForIdle() }
        // After 30 waits of 100 ms, no caja- file may remain in the cache and no install button
        // may appear.
        assertEquals(emptyList<String>(), regla.activity.cacheDir.list()!!.filter { it.startsWith("caja-") })
        assertEquals(0, regla.onAllNodes(androidx.compose.ui.test.hasText("Instalar ahora")).fetchSemanticsNodes().size)
    }
}
