/*
 * A console core with no behavior, which AutoPatchMain builds when the gear is a config test.
 * start returns at once, and its command controller turns no input line into a command.
 */
package oracle.patch.boot;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.Core;
import oracle.upgrade.autoupgrade.console.gears.CommandController;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;

public class SilentCore<SETTINGS extends CommonSettings<?,SYSTEM_PARAMETER,?>,
                         SYSTEM_PARAMETER extends CommonParameter>
  extends
    Core<SETTINGS,SYSTEM_PARAMETER>
{

  public SilentCore(SETTINGS settings, BlockingQueue<String> cmdQueue, UpgLogger logger)
  { super(settings,cmdQueue,logger); }

  @Override
  public void start()
    throws InterruptedException, IllegalStateException
  {
    // do nothing for tests
  }

  @SuppressWarnings("unchecked")
  @Override
  protected CommandController<SETTINGS> getController(AtomicBoolean consoleBusy,
    UpgLogger logger, SETTINGS settings)
  {
    // Ignores the consoleBusy argument and uses a new false flag; getCommand always returns empty,
    // so no line maps to a command.
    return new CommandController<SETTINGS>(new AtomicBoolean(false),logger,settings){
      @Override
      protected Optional<Cmd> getCommand(ConsoleCommand line, String originalLine)
      {
        return Optional.empty();
      }};
  }
}
