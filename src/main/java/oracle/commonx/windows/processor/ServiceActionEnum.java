/*
 * Service actions whose constant names are passed verbatim as the script's -Action argument.
 */
package oracle.commonx.windows.processor;

public enum ServiceActionEnum {
    NEW,
    NEW_NC,
    EDIT,
    DELETE,
    START,
    STOP

}
