package oracle.commonx.windows.scripts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Writes the PowerShell script that runs the oradim utility of a home on the Windows service of a
 * database. The script takes the action (a {@code ServiceActionEnum} name), the file of the Windows
 * credential of the service user (written by the Windows credential option), the home, the SID and the
 * files where the output and the errors of oradim go; it ends with the exit code of oradim.
 */
public class WindowsScriptHandler {

    private static final List<String> SCRIPT = Arrays.asList(
            "param(",
            "  [Parameter(Mandatory=$true)][string]$Action,",
            "  [Parameter(Mandatory=$true)][string]$CredentialFilePath,",
            "  [Parameter(Mandatory=$true)][string]$OracleHome,",
            "  [Parameter(Mandatory=$true)][string]$OracleSid,",
            "  [Parameter(Mandatory=$true)][string]$OutputFilePath,",
            "  [Parameter(Mandatory=$true)][string]$ErrorFilePath",
            ")",
            "$ErrorActionPreference = 'Stop'",
            "$oradim = Join-Path (Join-Path $OracleHome 'bin') 'oradim.exe'",
            "$userName = $null",
            "if (($Action -eq 'NEW' -or $Action -eq 'EDIT') -and (Test-Path -LiteralPath $CredentialFilePath -PathType Leaf)) {",
            "  $credential = Import-CliXml -Path $CredentialFilePath",
            "  $userName = $credential.UserName",
            "  $password = $credential.GetNetworkCredential().Password",
            "}",
            "switch ($Action) {",
            "  'NEW'    { $arguments = @('-NEW', '-SID', $OracleSid, '-STARTMODE', 'auto', '-SRVCSTART', 'system') }",
            "  'NEW_NC' { $arguments = @('-NEW', '-SID', $OracleSid, '-STARTMODE', 'auto', '-SRVCSTART', 'system') }",
            "  'EDIT'   { $arguments = @('-EDIT', '-SID', $OracleSid, '-STARTMODE', 'auto', '-SRVCSTART', 'system') }",
            "  'DELETE' { $arguments = @('-DELETE', '-SID', $OracleSid) }",
            "  'START'  { $arguments = @('-STARTUP', '-SID', $OracleSid, '-STARTTYPE', 'srvc') }",
            "  'STOP'   { $arguments = @('-SHUTDOWN', '-SID', $OracleSid, '-SHUTTYPE', 'srvc', '-SHUTMODE', 'immediate') }",
            "  default  { Write-Error \"Unknown action $Action\"; exit 1 }",
            "}",
            "if ($userName -ne $null) {",
            "  $arguments += @('-RUNAS', \"`\"$userName/$password`\"\")",
            "}",
            "try {",
            "  $process = Start-Process -FilePath $oradim -ArgumentList $arguments -NoNewWindow -Wait -PassThru `",
            "    -RedirectStandardOutput $OutputFilePath -RedirectStandardError $ErrorFilePath",
            "  $code = $process.ExitCode",
            "} catch {",
            "  $_ | Out-File -FilePath $ErrorFilePath -Append",
            "  $code = 1",
            "}",
            "Get-Content -LiteralPath $OutputFilePath -ErrorAction SilentlyContinue",
            "Get-Content -LiteralPath $ErrorFilePath -ErrorAction SilentlyContinue",
            "exit $code");

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;

    public WindowsScriptHandler(final UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * Writes the script, replacing a former one.
     *
     * @param scriptFilePath where the script goes
     * @throws IOException if it can't be written
     */
    public void createPowerShellScript(final String scriptFilePath) throws IOException {
        logger.info(lang.entxt("LOG_ONE_VALUE", scriptFilePath));
        final Path script = Paths.get(scriptFilePath);
        if (script.getParent() != null) {
            Files.createDirectories(script.getParent());
        }
        Files.write(script, SCRIPT, StandardCharsets.UTF_8);
    }
}
