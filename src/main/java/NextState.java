/**
 * State handed on to the browser: pendingRestore makes its next showNotify reopen the last clip
 * (SessionManager.restoreMenu); while sharedItem is non-null, sharing takes UploadForm.uploadUrl
 * as the shared URL.
 */
public class NextState {
  public static boolean pendingRestore = false;
  public static Object sharedItem = null;
}
