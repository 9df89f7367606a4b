/*
 * Exception for when the register is not linked.
 */
package ar.com.garnono.ventas.caja

/**
 * Takes no arguments, so every instance carries the same fixed message.
 */
class SinVinculo : Exception("La caja no está vinculada")
