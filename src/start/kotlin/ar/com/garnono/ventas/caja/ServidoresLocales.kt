package ar.com.garnono.ventas.caja

import org.junit.rules.ExternalResource
import stubs.NubeFalsa
import stubs.ServidorActualizaciones

/**
 * Starts the stand-in cloud and updates server (stubs/) on 127.0.0.1 and points the caja at them
 * (the caja.nube and caja.actualizaciones properties) before the activity starts.
 */
class ServidoresLocales(
    private val nuevaVersion: () -> ServidorActualizaciones = { ServidorActualizaciones(11, "0.1.11") },
) : ExternalResource() {
    lateinit var nube: NubeFalsa
    lateinit var actualizaciones: ServidorActualizaciones

    override fun before() {
        nube = NubeFalsa()
        actualizaciones = nuevaVersion()
        System.setProperty("caja.nube", nube.direccion)
        System.setProperty("caja.actualizaciones", actualizaciones.direccion)
    }

    override fun after() {
        nube.close()
        actualizaciones.close()
    }
}
