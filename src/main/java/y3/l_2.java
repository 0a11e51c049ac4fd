package y3;

/** One-argument function. */
public interface l_2 {
    Object h(Object obj);
}
