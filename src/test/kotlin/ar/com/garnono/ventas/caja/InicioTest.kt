/*
 * Launches MainActivity with ServidoresLocales already running and checks its first state: the
 * link screen shows, the window keeps the screen on, and Back does not close the activity.
 */
package ar.com.garnono.ventas.caja

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    private val regla = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(ServidoresLocales()).around(regla)

    @Test
    fun arrancaEnLaPantallaDeVinculoConLaPantallaPrendidaYSinAtras() {
        regla.onNodeWithText("Vincular esta caja").assertIsDisplayed()
        val actividad = regla.activity
        assertTrue(actividad.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Back is sent through the dispatcher on the UI thread; the activity must not start
        // finishing.
        regla.runOnUiThread { actividad.onBackPressedDispatcher.onBackPressed() }
        assertFalse(actividad.isFinishing)
    }
}
