/*
 * Signs an updater request with the key held under PKEY2 and keeps the signature together with the
 * millisecond timestamp it covers. The static factories choose the HTTP method. The constructor
 * records the time, then builds a pipe-separated message of method, API key and time, plus the
 * body for POST. That message is signed with SHA512WithRSA and Base64 encoded. Any failure,
 * including key loading, surfaces as UPDATER104, and getTimeInMillis returns the exact value
 * embedded in the signed text.
 */
package oracle.patch.updater;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import oracle.commons.context.Constants;
import oracle.commons.http.RequestMethod;
import oracle.commons.utils.errors.CommonException;
import oracle.patch.utils.errors.UPDATER104;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;

public class UpdaterSignature {

    private final long timeInMillis;
    private final String signature;

    private UpdaterSignature(RequestMethod type, UpdaterRegisterInfo regInfo, String data) throws UPDATER104 {
        try {
            // Generate the signature for the user
            this.timeInMillis = System.currentTimeMillis();
            this.signature = createSignature(type, regInfo, data);
        }
        catch (Exception e) {
            throw new UPDATER104(e);
        }
    }

    static UpdaterSignature getUpdaterSignatureHEAD(UpdaterRegisterInfo regInfo) throws UPDATER104 {
        return new UpdaterSignature(RequestMethod.HEAD, regInfo, "");
    }

    static UpdaterSignature getUpdaterSignatureGET(UpdaterRegisterInfo regInfo) throws UPDATER104 {
        return new UpdaterSignature(RequestMethod.GET, regInfo, "");
    }

    static UpdaterSignature getUpdaterSignaturePOST(UpdaterRegisterInfo regInfo, String data) throws UPDATER104 {
        return new UpdaterSignature(RequestMethod.POST, regInfo, data);
    }

    private String createSignature(RequestMethod type, UpdaterRegisterInfo regInfo, String data) throws CommonException {
        String msgToBeSigned;
        // Example: GET with key k at time 1000 signs "GET|k|1000|". HEAD and GET end with an empty
        // field, while POST appends the body, e.g. "POST|k|1000|{...}".
        switch (type) {
            case HEAD:
                msgToBeSigned = String.format("HEAD|%s|%s|", regInfo.getApiKey(), timeInMillis);
                break;
            case GET:
                msgToBeSigned = String.format("GET|%s|%s|", regInfo.getApiKey(), timeInMillis);
                break;
            case POST:
                msgToBeSigned = String.format("POST|%s|%s|%s", regInfo.getApiKey(), timeInMillis, data);
                break;
            default:
                throw new IllegalStateException(type.name());
        }

        AtomicReference<String> ref = new AtomicReference<>();
        // usePassword works through a callback, so the signature is carried out of the lambda
        // through the AtomicReference.
        KeyStore.getInstance().usePassword(privateKey -> ref.set(createSignatureUsingKey(msgToBeSigned, privateKey)), "PKEY2");

        return ref.get();
    }

    private String createSignatureUsingKey(String msgToBeSigned, char[] pw) throws UPDATER104 {
        try {
            PrivateKey key = UpdaterUtils.loadPrivateKey(pw);
            Signature signature = Signature.getInstance("SHA512WithRSA");
            signature.initSign(key);
            // The message bytes come from getBytes() with no charset argument, so the platform
            // default encoding determines what is signed.
            signature.update(msgToBeSigned.getBytes());

            return Base64.getEncoder()
                    .encodeToString(signature.sign())
                    .replaceAll(Constants.NEW_LINE, "");
        }
        catch (Exception e) {
            throw new UPDATER104(e);
        }
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public String getSignature() {
        return signature;
    }

}
