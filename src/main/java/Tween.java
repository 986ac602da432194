/**
 * Tween: moves a screen position over time, either linearly with a parabolic
 * sway, by per-tick speeds in map coordinates, or along tables of offsets.
 */
public final class Tween {

    private GameScreen canvas;

    // Start x/y position
    private int startX, startY;

    // End x/y position
    private int endX, endY;

    // Total number of ticks for the slide
    private int duration;

    // Sway added at the middle of a linear slide
    private int swayX, swayY;

    // Current x/y screen position (updated each tick)
    public int posX, posY;

    // Current tick within the duration
    public int elapsed;

    // Change of the x/y position during the last tick
    public int deltaX, deltaY;

    // --- speed mode ---

    // Position in map coordinates
    public int accumY, accumX;

    // Speed per tick in map coordinates
    public int speedY, speedX;

    // Remaining distance in map coordinates
    public int remainY, remainX;

    // --- sequence offset mode ---

    // Per-tick x/y offsets from the start position
    public byte[] offsetsX, offsetsY;

    // Total number of offset steps in the sequence
    public int offsetCount;

    // Current index within the sequence
    public int offsetIndex;

    // True once the animation has completed
    public boolean finished = true;

    public Tween(GameScreen canvas) {
        this.canvas = canvas;
    }

    // Starts a linear slide from start to end over the given number of ticks
    public final void start(int startX, int startY,
                            int endX, int endY,
                            int duration) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.duration = duration;
        this.posX = startX;
        this.posY = startY;
        elapsed = 0;
        swayX = swayY = 0;
        offsetsY = offsetsX = null;
        // start leaves speedX and speedY unchanged; step uses the linear slide only when both are
        // 0.
        finished = false;
    }

    // Extends the duration of the current slide
    public final void extendDuration(int extra) {
        // Extending mid-slide shrinks elapsed/duration, so the next step moves the position back
        // toward the start.
        duration += extra;
    }

    // Starts speed mode with x/y speeds and remaining distances
    public final void setSpeed(int speedX, int remainX,
                               int speedY, int remainY) {
        // speedX must share the sign of remainX, and remainX must not be 0 while speedX is not;
        // otherwise that axis never stops. The same holds for y.
        this.speedX = speedX;
        this.remainX = remainX;
        this.speedY = speedY;
        this.remainY = remainY;
        offsetsY = offsetsX = null;
        finished = false;
    }

    // Offset mode: each tick adds the next offsets to the current position
    public final void setOffsets(byte[] offsetsX, byte[] offsetsY) {
        this.offsetsX = offsetsX;
        this.offsetsY = offsetsY;
        // the x table sets the number of steps
        offsetCount = offsetsX.length;
        // offsetsX must not be null. offsetsY, if given, needs at least as many entries.
        offsetIndex = 0;
        // set start position to current position
        startX = posX;
        // Each step sets the position to this start plus that step's offset; offsets do not
        // accumulate.
        startY = posY;
        finished = false;
    }

    // Jumps directly to a map position
    public final void setCell(int accumX, int accumY) {
        // scaleX and scaleY take the y coordinate first. The mode and finished are left as they
        // are.
        this.accumX = accumX;
        this.accumY = accumY;
        // Convert map coordinates to screen coordinates
        posX = canvas.scaleX(accumY, accumX);
        posY = canvas.scaleY(accumY, accumX);
    }

    // Resets position, speeds and deltas
    public final void reset() {
        // The offset tables are kept, but with finished true, step does nothing until the next
        // start.
        posX = 0;
        posY = 0;
        deltaX = 0;
        deltaY = 0;
        accumX = 0;
        accumY = 0;
        speedX = 0;
        speedY = 0;
        finished = true;
    }

    // Sets the sway added at the middle of a linear slide
    public final void setSway(int swayX, int swayY) {
        this.swayX = swayX;
        this.swayY = swayY;
    }

    // Advances the animation by one tick
    public final void step() {
        if (finished) {
            deltaY = 0;
            deltaX = 0;
            return;
        }

        // position before the update, used for the deltas
        int oldX = posX, oldY = posY;

        // Offset mode is tested first, so it overrides any speeds still set.
        if (offsetsX != null || offsetsY != null) {
            // Offset mode: apply the next offsets from the sequence
            if (offsetsX != null) {
                posX = startX + offsetsX[offsetIndex];
            }
            if (offsetsY != null) {
                posY = startY + offsetsY[offsetIndex];
            }

            offsetIndex++;
            if (offsetIndex >= offsetCount) {
                finished = true;  // Reached end of sequence
            }
        } else if (speedY == 0 && speedX == 0) {
            elapsed++;

            // A duration of 0 or 1 ends on the first step, so the divisions below never see 0.
            if (elapsed >= duration) {
                posX = endX;
                posY = endY;
                finished = true;
            } else {
                // linear interpolation
                posX = startX + (endX - startX) * elapsed / duration;
                // Start 0, end 100, duration 10, elapsed 3 gives 30. (end - start) * elapsed must
                // fit in an int.
                posY = startY + (endY - startY) * elapsed / duration;

                // parabolic sway, largest at the middle of the slide
                int half = duration >> 1;
                int peakSq = half * half;
                int dist = (elapsed < half) ? (half - elapsed) : (elapsed - half);

                // Duration 10 gives half 5 and peakSq 25. Elapsed 5 adds the full sway, elapsed 2
                // or 8 adds 16/25 of it, and the sway is 0 at both ends.
                int bump = peakSq - dist * dist;
                posX += bump * swayX / peakSq;
                posY += bump * swayY / peakSq;
            }
        } else {
            // Speed mode: advance by speed until the remaining distance is used up
            if (speedX != 0) {
                accumX += speedX;

                // clamp to the target to prevent overshoot
                if ((remainX > 0 && (remainX = remainX - speedX) <= 0)
                    || (remainX < 0 && (remainX = remainX - speedX) >= 0)) {
                    accumX -= remainX;
                    remainX = 0;
                    speedX = 0;
                }
            }
            if (speedY != 0) {
                accumY += speedY;

                // clamp to the target to prevent overshoot
                if ((remainY > 0 && (remainY = remainY - speedY) <= 0)
                    || (remainY < 0 && (remainY = remainY - speedY) >= 0)) {
                    accumY -= remainY;
                    remainY = 0;
                    speedY = 0;
                }
            }

            finished = (speedX == 0 && (speedY == 0 || accumX == 0 && remainY == 0));

            // Convert map coordinates to screen position
            posX = canvas.scaleX(accumY, accumX);
            posY = canvas.scaleY(accumY, accumX);
        }

        // Deltas are 0 on ticks after finishing; on the finishing tick they cover the last move.
        deltaX = posX - oldX;
        deltaY = posY - oldY;
    }
}
