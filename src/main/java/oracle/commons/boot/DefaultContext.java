package oracle.commons.boot;

/**
 * Context of the default options: no utility registered, so no context values.
 */
enum DefaultContext {
}
