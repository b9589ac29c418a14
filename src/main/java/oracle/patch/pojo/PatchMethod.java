/*
 * Lists the patching methods: clone, in-place and out-of-place.
 */
package oracle.patch.pojo;

public enum PatchMethod
{
    CLONE,

    INPLACE,

    OUTOFPLACE
}
