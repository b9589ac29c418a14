/*
 * Has no members beyond a package-private constructor, so only this package can create it.
 */
package oracle.patch.helpers;

public class MultiJobSupport {
    MultiJobSupport() {

    }
}
