/*
 * STAND-IN: makes the client wallet for the stand-in of the sign-in service and the patch download server
 * (AruServer.java), written for this project's tests. The wallet is the wallet stand-in's own
 * (stubs/java/oracle/security/pki); it holds, under an alias, the client's HTTP Basic credential:
 * base64 of client_id:client_secret (RFC 7617).
 *
 * Run with the wallet stand-in's classes on the class path (make_client_wallet.sh does it):
 *   java -cp <classes> stubs/aru_server/MakeClientWallet.java <wallet-dir> <alias>
 * with the client id, client secret and wallet password on the standard input, one a line.
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import oracle.security.pki.OracleWallet;

public class MakeClientWallet {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: MakeClientWallet <wallet-dir> <alias>  (stdin: client id, client secret, "
                    + "wallet password, one a line)");
            System.exit(2);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String clientId = in.readLine();
        String clientSecret = in.readLine();
        String walletPassword = in.readLine();
        if (clientId == null || clientId.isEmpty() || clientId.contains(":") || clientSecret == null
                || clientSecret.isEmpty() || walletPassword == null || walletPassword.isEmpty()) {
            System.err.println("a client id (without ':'), a client secret and a wallet password are required");
            System.exit(2);
        }
        char[] credential = Base64.getEncoder()
                .encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)).toCharArray();
        char[] password = walletPassword.toCharArray();
        OracleWallet wallet = new OracleWallet();
        wallet.getSecretStore().setSecret(args[1], credential);
        String dir = Paths.get(args[0]).toAbsolutePath().toString();
        wallet.saveAs(dir, password);
        Arrays.fill(credential, '\0');
        Arrays.fill(password, '\0');
        System.out.println(Paths.get(dir, OracleWallet.PASSWORD_WALLET));
    }
}
