/**
 * Callbacks of a ChannelSelectForm: a channel or album (its url) was chosen, or the choice was left.
 */
public interface ValueComparator
{

     boolean onTargetChosen(ChannelSelectForm form, Object context, Object target);

     void onTargetCancel(Object context);
}
