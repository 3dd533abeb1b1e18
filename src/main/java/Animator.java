/**
 * One playing sprite animation. GameCanvas steps it (frame advances after frameDuration ticks, a
 * negative tick or a zero duration holds, the end loops to frame 0 unless holdLast) and draws it
 * at x, y plus the x, y of every parent.
 */
final class Animator
{
    Sprite sprite;
    /** Animation played; -1 means none. */
    int animation;
    /** Step within the animation. */
    int frame;
    /** Sprite frame of that step; -1 means draw by animation or frame. */
    int frameIndex;
    /** Ticks spent in the current step. */
    int tick;
    boolean finished;
    /** Stop at the last step instead of looping. */
    boolean holdLast;
    /** Position relative to the parent. */
    int x;
    int y;
    Animator parent;

    Animator(Sprite sprite, int x, int y, Animator parent) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.parent = parent;
        animation = -1;
        frameIndex = -1;
    }
}
