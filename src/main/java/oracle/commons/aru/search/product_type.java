package oracle.commons.aru.search;

/**
 * Kind of a product (attribute {@code type} of a {@code product} element).
 */
public enum product_type {
    FAMILY,
    PRODUCT
}
