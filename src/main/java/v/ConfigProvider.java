package v;

/**
 * Hands out the options that ActivityHelper's option helpers read and write; the library's caller
 * implements it.
 */
public interface ConfigProvider {
	MutableOptions getConfig();
}
