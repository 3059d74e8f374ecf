/*
 * Declares an empty TimeUtils class with no members.
 */
package llc.itdev.incy.util

class TimeUtils
