package app.runtime;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;

/** A Kotlin declaration container backed by a Java class. */
public interface ClassContainer extends ClassBasedDeclarationContainer {
    default Class getJavaClass() {
        return getJClass();
    }
}
