/*
 * Exception subclass that carries only a message string, with no cause.
 */
package llc.itdev.incy.service

class UplinkException(message: String) : Exception(message)
