package ar.com.garnono.ventas.caja

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity under Robolectric, against the stand-ins in stubs/. After each step it prints
 * the texts on the screen and writes a screenshot to target/pantalla-NN.png. Steps come on stdin, one a line:
 *   tocar TEXTO            taps the control with that text or description
 *   escribir CAMPO=TEXTO   writes into the field with that label
 *   leer CÓDIGO            the barcode reader: the digits as keys, then Enter
 *   dueño                  makes the app device owner and brings it back to the front (the kiosk)
 *   rechazar               the system cancels the install under way
 *   reiniciar              closes the app and starts it again
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    private val servidores = ServidoresLocales()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(servidores).around(app)

    private var paso = 0

    @Test
    fun arrancar() {
        mostrar("inicio")
        System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { linea ->
            val orden = linea.substringBefore(' ')
            val resto = linea.substringAfter(' ', "")
            try {
                when (orden) {
                    "tocar" -> app.tocar(resto)
                    "escribir" -> app.escribir(resto.substringBefore('='), resto.substringAfter('='))
                    "leer" -> app.leer(resto)
                    "dueño" -> {
                        shadowOf(app.activity.getSystemService(DevicePolicyManager::class.java))
                            .setDeviceOwner(ComponentName(app.activity, Administrador::class.java))
                        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
                    }
                    "rechazar" -> app.activity.sendBroadcast(Intent(app.activity, ResultadoInstalacion::class.java)
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
                    "reiniciar" -> app.activityRule.scenario.recreate()
                    else -> println("No conozco «$orden».")
                }
            } catch (e: Throwable) {
                println("No se pudo: ${e.message?.lineSequence()?.first()}")
            }
            mostrar(linea)
        }
    }

    private fun mostrar(titulo: String) {
        // Gives the cloud calls, running on their own threads, time to come back.
        repeat(15) { Thread.sleep(100); app.waitForIdle() }
        println("── $titulo")
        textos(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("   $it") }
        val actividad = app.activity
        val fijada = actividad.getSystemService(ActivityManager::class.java).lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        println("   [pantalla ${if (fijada) "fijada" else "libre"} · instalador: ${actividad.packageManager.packageInstaller.allSessions.size} " +
            "sesiones · nube: ${servidores.nube.vinculadas} cajas vinculadas, ${servidores.nube.ventas.size} ventas recibidas]")
        val vista = actividad.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        val archivo = File("target/pantalla-%02d.png".format(paso++))
        archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   captura: $archivo")
    }

    private fun textos(nodo: SemanticsNode): List<String> {
        val propios = listOfNotNull(
            nodo.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            nodo.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            nodo.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ") { "($it)" },
        )
        return propios + nodo.children.flatMap { textos(it) }
    }
}
