/**
 * Marker for CHOICE values: TaggedObject keeps them definite.
 */
public interface ChoiceMarker {
}
