/**
 * Receives a submitted text value or a cancel, each with caller context.
 */
public interface UserListListener {
   boolean onSubmit(String value, Object data);

   void onCancel(Object data);
}
