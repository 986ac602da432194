/**
 * Steps through a byte array of frame values on a per-call countdown and exposes the current entry
 * as value, or value plus offset through current. play restarts only when the sequence changes, or
 * when the old or new loop limit is nonzero. Repeated plays of the same endless sequence therefore
 * keep their position. advance needs a prior play.
 */
public class FrameSequence
{
    public byte[] frames;
    public int speed;
    public int loops;
    public int offset;
    public int index;
    public int value;
    public int countdown;
    public int loopCount;

    public final void play(byte[] seq)
    {
        play(seq, 1);
    }

    public final void play(byte[] seq, int spd)
    {
        play(seq, spd, 0);
    }

    public final void play(byte[] seq, int spd, int max)
    {
        if (loops != 0 || max != 0 || frames != seq) {
            this.frames = seq;
            this.speed = spd;
            this.loops = max;
            this.restart();
        }
    }

    public final void restart()
    {
        index = 0;
        value = frames[0];
        countdown = speed;
        loopCount = 0;
    }

    public final int current() { return value + offset; }

    public final void advance()
    {
        if (countdown > 0) countdown--;
        if (frames != null && countdown <= 0) {
            if (++index == frames.length) {
                loopCount++;
                if (loopCount < loops || loops <= 0) {
                    index = 0;
                } else {
                    // With a positive loops count, the last entry is held once the limit is
                    // reached; loops 0 or less repeats forever.
                    index--; loopCount = loops;
                }
            }
            countdown += speed;
            value = frames[index];
        }
    }
}
