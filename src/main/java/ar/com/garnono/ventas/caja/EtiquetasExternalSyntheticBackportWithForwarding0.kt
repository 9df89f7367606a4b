/*
 * Declares an empty class with no members, state or behavior.
 */
package ar.com.garnono.ventas.caja

class EtiquetasExternalSyntheticBackportWithForwarding0
