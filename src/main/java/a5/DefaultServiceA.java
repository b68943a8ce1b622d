package a5;

import e5.ServiceSpec;

/**
 * The default ServiceSpec.
 */
public final class DefaultServiceA implements ServiceSpec {
}
