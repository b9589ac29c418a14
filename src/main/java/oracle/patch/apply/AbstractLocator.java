/*
 * Base for locators: it holds the logger and the shared Language instance, and returns the
 * localized and English rule messages set by subclasses as Optionals that stay empty until set.
 */
package oracle.patch.apply;

import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public abstract class AbstractLocator<T> implements Locator<T> {

  protected String message = null;
  protected String messageEN = null;
  protected final UpgLogger logger;
  protected final Language lang = Language.getInstance();

  protected AbstractLocator(UpgLogger logger) {
    this.logger = logger;
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    return Optional.ofNullable(this.message);
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.ofNullable(this.messageEN);
  }

}
