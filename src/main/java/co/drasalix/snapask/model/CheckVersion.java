/*
 * Holds a version-check result telling callers whether an update must be forced.
 */
package co.drasalix.snapask.model;

public class CheckVersion {

  private boolean force_update;

  public boolean needForceUpdate() {
    return force_update;
  }

}
