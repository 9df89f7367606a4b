package ar.com.garnono.ventas.caja

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Contraseñas de los cajeros. La nube guarda cada una como
 * `pbkdf2_sha256$iteraciones$sal$hash`, sal y hash en Base64.
 */
object Claves {

    /** true solo si la clave da el mismo hash; un hash con otra forma no deja pasar a nadie. */
    fun verificar(clave: String, hash: String): Boolean {
        val partes = hash.split('$')
        if (partes.size != 4 || partes[0] != "pbkdf2_sha256") return false
        return try {
            val iteraciones = partes[1].toInt()
            val sal = Base64.getDecoder().decode(partes[2])
            val esperado = Base64.getDecoder().decode(partes[3])
            val especificacion = PBEKeySpec(clave.toCharArray(), sal, iteraciones, esperado.size * 8)
            val obtenido = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(especificacion).encoded
            // Comparación en tiempo constante.
            MessageDigest.isEqual(obtenido, esperado)
        } catch (_: IllegalArgumentException) {
            false
        }
    }
}
