/*
 * Runs the updater download, validates the downloaded files and clears the ARU REST cache. In
 * download mode it then stops the boot with BootStopRequest; otherwise it locates the patch files
 * and continues the chain.
 */
package oracle.patch.config.links;

import oracle.commons.aru.rest.AruRestServices;
import oracle.commonx.config.CLILink;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.patch.config.PatchSettings;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.updater.UpdaterRequestDownload;

/**
 * Download the required files and locate the patch files; in download mode the
 * processing stops after the download.
 */
public class DownloadAndLocate extends CLILink<PatchSettingsGear> {
  @Override
  public void process(PatchSettingsGear gear) {
    PatchSettings settings = PatchSettings.getInstance();

    new UpdaterRequestDownload().process(gear);

    PatchRulesValidator download = new DownloadFilesValidator();
    download.process(gear);

    AruRestServices.emptyCache();
    // The mode is read from the PatchSettings singleton rather than from the gear, and the cache
    // is already emptied by this point in both modes.
    if(settings.getDepMode().isDownload()) {
      // Download mode, we are done with configuration at this point
      throw new BootStopRequest();
    }

    PatchRulesValidator locate = new LocatePatchFilesValidator();
    locate.process(gear);

    this.nextLink(gear);
  }
}
