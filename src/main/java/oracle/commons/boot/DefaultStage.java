/*
 * Declares a package-private enum with no constants, so a DefaultStage variable can hold only
 * null.
 */
package oracle.commons.boot;

enum DefaultStage {
}
