package functions;

import kotlin.jvm.functions.Function0;

/** A function of no arguments that makes a value. */
public interface Initializer extends Function0 {
}
