package de.lanlavel.AC100;

/**
 * <p>
 * Encapsulates the result of an integrated barcode scan operation. If a scan did not succeed (for example, the user
 * canceled it) then all fields will be null.
 */

public class ScanResult {

  private final String contents;

  ScanResult(String contents, String formatName) {
    this.contents = contents;
  }

  /**
   * @return raw content of barcode
   */
  public String getContents() {
    return contents;
  }

  
}
