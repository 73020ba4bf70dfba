/**
 * Type of the first BaseScreen constructor argument; every screen passes null.
 */
public interface ListItem {
}
