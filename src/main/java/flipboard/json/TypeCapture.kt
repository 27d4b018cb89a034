package flipboard.json

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Captures the generic type [T] of an anonymous subclass, for reading generic JSON. */
abstract class TypeCapture<T> {
    val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
