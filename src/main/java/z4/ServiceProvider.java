package z4;

/**
 * A service that ActivityHelper.iteratorOfServiceA yields.
 */
public interface ServiceProvider {
}
