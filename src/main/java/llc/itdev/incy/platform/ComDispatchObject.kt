package llc.itdev.incy.platform

import com.sun.jna.platform.win32.COM.COMLateBindingObject
import com.sun.jna.platform.win32.COM.IDispatch
import com.sun.jna.platform.win32.Variant

/**
 * A COM automation object called by name (late binding), closed with `use {}`.
 */
internal class ComDispatchObject : COMLateBindingObject, AutoCloseable {

    /**
     * false makes JNA create a new instance instead of attaching to a running one.
     */
    constructor(progId: String) : super(progId, false)

    /**
     * Wraps a dispatch already obtained from another call.
     */
    private constructor(dispatch: IDispatch) : super(dispatch)

    /** Calls method [name] with [args] in their natural order. */
    fun invoke(name: String, vararg args: Any?): Variant.VARIANT =
        super.invoke(name, args.map(::toVariant).toTypedArray())

    /** Calls method [name] and wraps the automation object it returns. */
    fun objectCall(name: String, vararg args: Any?): ComDispatchObject =
        ComDispatchObject(invoke(name, *args).value as IDispatch)

    fun stringProperty(name: String): String = getStringProperty(name)

    /**
     * Releases the COM reference; the object must not be used after close.
     */
    override fun close() = release()

    private companion object {
        // null becomes an empty VARIANT; unlisted argument types throw IllegalStateException.
        fun toVariant(value: Any?): Variant.VARIANT = when (value) {
            null -> Variant.VARIANT()
            is Variant.VARIANT -> value
            is String -> Variant.VARIANT(value)
            is Int -> Variant.VARIANT(value)
            is Long -> Variant.VARIANT(value)
            is Boolean -> Variant.VARIANT(value)
            is Short -> Variant.VARIANT(value)
            is ComDispatchObject -> value.toVariant()
            else -> error("Unsupported COM argument ${value::class.simpleName}")
        }
    }
}
