package e5;

/**
 * A service that ActivityHelper.iteratorOfServiceB yields.
 */
public interface ServiceSpec {
}
