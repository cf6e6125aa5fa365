/**
 * Counts the frames of the canvas loop.
 */
public final class AnimationClock {
    static int frame;
}
