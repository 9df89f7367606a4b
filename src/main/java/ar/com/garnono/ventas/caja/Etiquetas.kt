package ar.com.garnono.ventas.caja

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/**
 * Decodificación de etiquetas de balanza.
 *
 * Genérica: la FORMA del código sale del diseño que el comercio cargó para cada balanza
 * (banderas, anchos, qué lleva cada sección).
 */
object Etiquetas {

    /**
     * Verifica el dígito verificador mod 10 que las balanzas ponen al final de la cadena.
     * Sin el verificador y contando desde la derecha, las posiciones pares pesan 3 y las impares 1.
     *
     * @param codigo la cadena completa, verificador incluido.
     * @return true solo si el último dígito coincide con el calculado.
     */
    fun verificadorOk(codigo: String): Boolean {
        // At least one data digit plus the check digit is required; non-digit input returns false
        // instead of throwing.
        if (codigo.length < 2 || !codigo.all { it in '0'..'9' }) return false
        var suma = 0
        // Index 0 is the digit just left of the check digit, so it weighs 3. Example: "17" has
        // body "1", sum 3, check (10 - 3) % 10 = 7, so it passes.
        codigo.dropLast(1).reversed().forEachIndexed { i, c ->
            suma += (c - '0') * if (i % 2 == 0) 3 else 1
        }
        // The outer % 10 turns a sum ending in 0 into check digit 0, not 10.
        val verificador = (10 - suma % 10) % 10
        return verificador == codigo.last() - '0'
    }

    // Interpreta el decimal respetando las posiciones decimales del diseño, sin pasar por
    // punto flotante.
    private fun valor(texto: String, decimales: Int): BigDecimal =
        BigDecimal(BigInteger(texto), decimales)

    // Redondeo bancario al entero más cercano.
    private fun entero(valor: BigDecimal): Long =
        valor.setScale(0, RoundingMode.HALF_EVEN).longValueExact()

    // Gramos a kilos sin notación científica, con coma decimal.
    private fun kilos(gramos: Long): String =
        BigDecimal.valueOf(gramos, 3).stripTrailingZeros().toPlainString().replace('.', ',')

    /**
     * Interpreta un código de etiqueta de balanza.
     *
     * Identifica el diseño por su bandera y el largo, verifica el dígito verificador y resuelve
     * el cobro según lleve importe o peso: un precio por kilo impreso gana sobre el de la base.
     * Conversiones enteras, sin decimales.
     *
     * @param codigo el contenido literal del código de barras.
     * @param disenos los diseños cargados para esta balanza.
     * @param buscar resuelve el código de balanza contra el catálogo.
     * @return la lectura resuelta, o null si el código no es numérico o no coincide con
     *   ningún diseño.
     */
    fun interpretar(
        codigo: String,
        disenos: List<DisenoEtiqueta>,
        buscar: (String) -> ProductoBalanza?,
    ): LecturaEtiqueta? {
        if (codigo.isEmpty() || !codigo.all { it in '0'..'9' }) return null
        // The first design matching both flag and length wins, so list order decides between
        // designs that share them.
        val diseno = disenos.firstOrNull { codigo.startsWith(it.bandera) && it.largo == codigo.length }
            ?: return null

        // A failed check digit still reports the matched design's name.
        if (!verificadorOk(codigo)) {
            return LecturaEtiqueta(false,
                "El dígito verificador no coincide: el código está mal leído o el diseño no corresponde.",
                diseno.nombre)
        }

        // Cada sección empieza donde terminó la anterior, arrancando detrás de la bandera.
        val crudo = mutableMapOf<String, String>()
        // The code's length equals largo, so every substring stays in bounds and the last
        // character, the check digit, is never read as a field.
        var posicion = diseno.bandera.length
        for (campo in diseno.campos) {
            // If two fields share a tipo, the later one overwrites the earlier one here and in
            // decimales.
            crudo[campo.tipo] = codigo.substring(posicion, posicion + campo.digitos)
            posicion += campo.digitos
        }
        val decimales = diseno.campos.associate { it.tipo to it.decimales }

        val codigoProducto = crudo["codigo"]
            ?: return LecturaEtiqueta(false,
                "El diseño ${diseno.nombre} no tiene el código del producto.", diseno.nombre)

        val producto = buscar(codigoProducto) ?: return LecturaEtiqueta(false,
            "No hay un producto pesable con el código de balanza $codigoProducto.",
            diseno.nombre, codigoProducto)

        val pesoGramos = crudo["peso"]?.let {
            // getValue always succeeds because crudo and decimales are built from the same fields.
            // Example: "01234" with 3 decimals is 1.234, so 1234 g.
            entero(valor(it, decimales.getValue("peso")) * BigDecimal(1000))
        }
        // The weight limit is checked before any pricing, including labels that also carry an
        // amount.
        if (pesoGramos != null && pesoGramos > diseno.topePesoGramos) {
            return LecturaEtiqueta(false,
                "Da ${kilos(pesoGramos)} kg, más que el tope de ${kilos(diseno.topePesoGramos.toLong())} "
                    + "kg: revisá los decimales.",
                diseno.nombre, codigoProducto, producto, pesoGramos)
        }

        // A printed amount takes precedence over weight pricing. Example: "01250" with 2 decimals
        // becomes 1250 hundredths.
        crudo["importe"]?.let {
            val cobra = entero(valor(it, decimales.getValue("importe")) * BigDecimal(100))
            return LecturaEtiqueta(true, "Lectura correcta.", diseno.nombre,
                codigoProducto, producto, pesoGramos, cobra = cobra)
        }
        if (pesoGramos != null) {
            val precioKilo = crudo["precio_kilo"]
                ?.let { entero(valor(it, decimales.getValue("precio_kilo")) * BigDecimal(100)) }
                ?: producto.precio
            // Peso por precio por kilo, dividido entre 1000 gramos: todo entero, sin decimales.
            val cobra = entero((BigDecimal(pesoGramos) * BigDecimal(precioKilo)).divide(BigDecimal(1000)))
            return LecturaEtiqueta(true, "Lectura correcta.", diseno.nombre,
                codigoProducto, producto, pesoGramos, precioKilo, cobra)
        }
        return LecturaEtiqueta(false, "La etiqueta no trae ni importe ni peso.",
            diseno.nombre, codigoProducto, producto)
    }
}
