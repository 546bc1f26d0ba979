package abbi.io.abbisdk;

/**
 * Implemented by objects whose state can be refreshed.
 */
public interface Refreshable {

  /**
   * Refreshes the state of the implementing object.
   */
  void refresh();
}
