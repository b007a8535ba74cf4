package runtime;

import kotlin.jvm.internal.Lambda;

/** Kotlin lambda of the given arity. */
public abstract class LambdaBase extends Lambda {
    public LambdaBase(int arity) {
        super(arity);
    }
}
