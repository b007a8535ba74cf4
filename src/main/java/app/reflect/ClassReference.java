package app.reflect;

import kotlin.reflect.KClass;

/** A Kotlin class reference. */
public interface ClassReference extends KClass {
}
