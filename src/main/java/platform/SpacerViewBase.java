package platform;

/**
 * A spacer that takes a fixed amount of room, in pixels, and shows nothing.
 */
public class SpacerViewBase {
    public final int size;

    public SpacerViewBase(int size) {
        this.size = size;
    }
}
