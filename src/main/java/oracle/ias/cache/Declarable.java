package oracle.ias.cache;

import java.util.Properties;

/**
 * An object built from a configuration file. After creating it, the
 * Configurator calls init with the parameters declared for it.
 */
public interface Declarable
{
  /**
   * Initializes the object.
   *
   * @param props the parameters declared in the configuration file
   */
  public void init( Properties props );
}
