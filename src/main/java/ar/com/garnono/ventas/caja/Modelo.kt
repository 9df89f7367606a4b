/*
 * Formats values for display with a dot between thousands and a comma before decimals. The sign
 * goes before the "$".
 */
package ar.com.garnono.ventas.caja

import java.math.BigDecimal

/** 1500 centavos -> "$ 15", 150050 -> "$ 1.500,50" */
fun pesos(centavos: Long): String {
    val signo = if (centavos < 0) "-" else ""
    val positivo = kotlin.math.abs(centavos)
    val enteros = positivo / 100
    val decimales = (positivo % 100).toInt()
    // The integer digits are grouped from the right. For 150050, enteros is 1500, reversed "0051",
    // chunked "005" and "1", giving "1.500" after reversing back.
    val miles = enteros.toString().reversed().chunked(3).joinToString(".").reversed()
    return if (decimales == 0) "$signo\$ $miles" else "$signo\$ $miles,${decimales.toString().padStart(2, '0')}"
}

/** Porcentaje: 21 -> "21", 10.5 -> "10,5". */
fun porcentajeTexto(valor: Double): String =
    BigDecimal.valueOf(valor).stripTrailingZeros().toPlainString().replace('.', ',')

/** Gramos a kilos: 2500 -> "2,5". */
fun kilos(gramos: Long): String =
    BigDecimal.valueOf(gramos, 3).stripTrailingZeros().toPlainString().replace('.', ',')
