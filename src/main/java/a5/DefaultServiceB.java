package a5;

import z4.ServiceProvider;

/**
 * The default ServiceProvider.
 */
public final class DefaultServiceB implements ServiceProvider {
}
