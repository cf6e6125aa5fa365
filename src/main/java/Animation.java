/**
 * The actions of one character class. A state array holds [1] the action, [2] its frame and [4]
 * the frames still to play, 0 once the action has played.
 */
public final class Animation {

    private final int[] frameCounts;

    public Animation(int[] frameCounts) {
        this.frameCounts = frameCounts;
    }

    // the female actions follow the male ones, 31 further on
    final void setAction(int action, int frame, int[] state) {
        state[1] = action;
        state[2] = frame;
        state[4] = frameCounts[action % 31] - frame;
    }

    // the frame to draw; moves the state on by one frame
    final int nextFrame(int[] state) {
        int frame = state[2];
        if (state[4] > 0) {
            state[4]--;
            state[2] = (state[2] + 1) % frameCounts[state[1] % 31];
        }
        return frame;
    }
}
