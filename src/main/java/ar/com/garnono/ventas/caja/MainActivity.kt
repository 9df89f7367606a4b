/*
 * Builds the point-of-sale screen and feeds two shared inputs into the Caja. onCreate creates
 * Base, then Nube, whose token is read from Base, then Caja, Sincronizador, Kiosco and
 * Actualizador, and passes them to the App composable. Every touch and key event stamps
 * caja.ultimoMovimiento. Key events from the barcode reader build up digits in lectura, and an
 * Enter release sends them to caja.escanear. Full screen is applied again on resume and whenever
 * focus returns.
 */
package ar.com.garnono.ventas.caja

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

/**
 * Activity principal: monta la interfaz, alimenta el contador de inactividad
 * y traduce el lector de código de barras (entra como un teclado que
 * escribe dígitos y termina con Enter) en escaneos.
 */
class MainActivity : ComponentActivity() {

    private lateinit var base: Base
    private lateinit var caja: Caja
    private lateinit var kiosco: Kiosco
    private lateinit var actualizador: Actualizador
    private lateinit var sincronizador: Sincronizador
    /**
     * Holds the digits typed since the last Enter. Each digit key press adds one digit, and an
     * Enter release empties it even when the scan is not accepted.
     */
    private val lectura = StringBuilder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        base = Base(this)
        // The lambda runs on every request, so a token that Base stores later is used without
        // rebuilding Nube.
        val nube = Nube { base.dato("token") }
        caja = Caja(base, nube)

        // Cada cambio en la caja dispara una sincronización inmediata.
        sincronizador = Sincronizador(lifecycleScope, base, caja, nube)
        caja.alCambiar = { sincronizador.ahora() }
        sincronizador.empezar()

        kiosco = Kiosco(this)
        actualizador = Actualizador(this, caja, kiosco)
        actualizador.empezar()

        // El POS debe quedarse con la pantalla prendida.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Pantalla completa: sin barras de sistema.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // El toque atrás no debe cerrar el POS.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = Unit
        })

        setContent { App(caja, kiosco, actualizador, sincronizador) }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The time is stamped before the event is passed on, so any touch counts as activity even
        // if a child view consumes it.
        caja.ultimoMovimiento = System.currentTimeMillis()
        return super.dispatchTouchEvent(event)
    }

    override fun onResume() {
        super.onResume()
        pantallaCompleta()
        // Runs on every return to the foreground, not only the first one.
        kiosco.bloquear()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars can come back while another window has focus, so they are hidden again when
        // focus returns.
        if (hasFocus) pantallaCompleta()
    }

    private fun pantallaCompleta() {
        val controlador = WindowCompat.getInsetsController(window, window.decorView)
        // With this behaviour an edge swipe shows the bars only for a moment, and they do not stay
        // visible.
        controlador.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controlador.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        caja.ultimoMovimiento = System.currentTimeMillis()

        val esEnter = event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        val caracter = event.unicodeChar

        // 48..57 are the character codes for '0'..'9'. Both the down and up events are consumed,
        // but only the down event appends, so one key press adds one digit and no other view
        // receives it.
        if (caracter in 48..57) {
            if (event.action == KeyEvent.ACTION_DOWN) lectura.append(caracter.toChar())
            return true
        }

        // An Enter with an empty buffer falls through to super, so Enter still works normally
        // elsewhere. If the reader sends 7, 7, 9 and Enter, "779" is scanned.
        if (esEnter && lectura.isNotEmpty()) {
            if (event.action == KeyEvent.ACTION_UP) {
                // Digits read while the caja is unbound, has no cashier, or has ultima set are
                // thrown away.
                if (caja.vinculada && caja.cajero != null && caja.ultima == null) {
                    caja.escanear(lectura.toString())
                }
                lectura.clear()
            }
            return true
        }

        return super.dispatchKeyEvent(event)
    }
}
