package polling;

/**
 * Answers whether a polling run may go on.
 */
public interface Gate {
    Boolean get();
}
