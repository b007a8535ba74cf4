package w2;

/**
 * A supplier of one value.
 */
public interface l_2 {
    Object get();
}
