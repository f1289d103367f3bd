package debug;

// Implemented by widgets that can take text inserted at the cursor.
public interface AcceptsInsertions {
  /**
   * Receives the selected path text; the boolean result is ignored by Websters.
   */
  public boolean insertion(String text);
  
}
