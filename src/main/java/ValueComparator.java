/**
 * Callbacks that decide whether a value matches a token for a form, and handle each step.
 */
public interface ValueComparator
{

     boolean compare(ChannelSelectForm form, Object value, Object token);

     void process(Object step);
}
