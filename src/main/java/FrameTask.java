/**
 * What a FrameTimer drives once per frame.
 */
public interface FrameTask {
    void step();

    void render(int x, int y, int width, int height);

    boolean isActive();

    void cancel();
}
