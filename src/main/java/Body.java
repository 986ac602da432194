/**
 * Holds a moving object's position and velocity in world units, plus the screen position derived
 * from them, and provides the fixed-point motion, steering and collision steps that subclasses run
 * each frame. Motion methods change velocity or position, and updateScreen must be called
 * afterwards to refresh screenX and screenY. Speed is held at baseSpeed + boost through
 * clampSpeed, and decayBoost lowers boost by decayRate on each call. The two collision methods
 * report through the shared hit, pushX, pushY and bounceRatio fields, and the static game
 * reference supplies the scaling and distance helpers.
 */
public class Body {
    public static GameScreen game;
    public int kind;
    public int life;
    public boolean dead;
    public int x;
    public int y;
    public int screenX;
    public int screenY;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int velocityX;
    public int velocityY;
    public int baseSpeed;
    public int boost;
    public int decayRate;
    public boolean hit;
    public int pushX;
    public int pushY;
    public int bounceRatio;

    public void resetVelocity() {
        velocityY = 0;
        velocityX = 0;
        dead = false;
    }

    // world coordinates are in eighths of a pixel; round toward negative infinity
    public final void updateScreen() {
        int ex = x;
        int ey = y;
        // Subtracting 7 makes the division floor instead of truncate: x = -1 gives -8 / 8 = -1 and
        // screenX 119, where plain division would give 120.
        if (ex < 0) {
            ex -= 7;
        }
        if (ey < 0) {
            ey -= 7;
        }

        screenX = 120 + ex / 8;
        screenY = 150 + ey / 8;
    }

    public static void toScreen(Effect effect) {
        int x = effect.x;
        int y = effect.y;
        if (x < 0) {
            x -= 7;
        }
        if (y < 0) {
            y -= 7;
        }
        effect.x = 120 + x / 8;
        effect.y = 150 + y / 8;
    }

    public final boolean isOutOfBounds() {
        // The limit of 960 world units is 120 pixels either way from the origin.
        return x > 960 || y > 960 || -x > 960 || -y > 960;
    }

    public final void move() {
        x += velocityX;
        y += velocityY;
    }

    public final void nudge(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        updateScreen();
    }

    public final void accelerate(int dvx, int dvy) {
        velocityX += dvx;
        velocityY += dvy;
    }

    /**
     * Sets the velocity from the direction value at speed baseSpeed + boost, with the y component
     * negated.
     */
    public final void setHeading(int scale) {
        velocityX = game.scaleX(
                scale, baseSpeed + boost);
        velocityY = -game.scaleY(
                scale, baseSpeed + boost);
    }

    public final void decayBoost() {
        if (boost > 0) {
            boost -= decayRate;
            if (boost < 0) {
                boost = 0;
            }
            applyMaxSpeed();
        }
    }

    public final void clampSpeed(int scale) {
        int distance;
        // A zero velocity has no direction to keep, and returning here also avoids dividing by
        // zero.
        if ((distance = GameScreen.approxDistance(velocityX, velocityY)) == 0) {
            return;
        }
        velocityX = velocityX * scale / distance;
        velocityY = velocityY * scale / distance;
    }

    public final void applyMaxSpeed() {
        clampSpeed(baseSpeed + boost);
    }

    public final void rotate(int scale) {
        // The old x component is kept because velocityX is overwritten before velocityY needs it;
        // the speed is restored afterwards.
        int oldX = velocityX;
        velocityX = game.scaleY(scale, velocityX)
                - game.scaleX(scale, velocityY);

        velocityY = game.scaleX(scale, oldX)
                + game.scaleY(scale, velocityY);

        applyMaxSpeed();
    }

    public final void collideWith(Body other) {
        int left = x - offsetX;
        int top = y - offsetY;
        int otherLeft = other.x - other.offsetX;
        int otherTop = other.y - other.offsetY;

        hit = left + width > otherLeft
                && left < otherLeft + other.width
                && top + height > otherTop
                && top < otherTop + other.height;

        if (hit) {
            pushX = 0;
            pushY = 0;

            // Each push is the distance that moves this body just clear of the other in the
            // direction the other body is moving.
            if (other.velocityX < 0) {
                pushX = otherLeft - (left + width);
            } else if (other.velocityX > 0) {
                pushX = otherLeft + other.width + 1 - left;
            }

            if (other.velocityY < 0) {
                pushY = otherTop - (top + height);
            } else if (other.velocityY > 0) {
                pushY = otherTop + other.height + 1 - top;
            }

            // For diagonal motion only one axis is kept: the one whose push divided by the other
            // body's velocity on that axis is smaller, that is, the side crossed in the shorter
            // part of the step.
            if (other.velocityX != 0 && other.velocityY != 0) {
                if ((other.velocityX > 0 && other.velocityY > 0) || (other.velocityX < 0 && other.velocityY < 0)) {
                    if (other.velocityX * pushY < other.velocityY * pushX) {
                        pushX = 0;
                    } else {
                        pushY = 0;
                    }
                } else if (other.velocityX * pushY > other.velocityY * pushX) {
                    pushX = 0;
                } else {
                    pushY = 0;
                }
            }

            if (pushX == 0) {
                // bounceRatio is 256 minus the push as a share of the other body's step, in
                // 1/256ths: a push of -2 against a velocity of -8 gives 192.
                bounceRatio = other.velocityY == 0 ? 0 : 256 - 256 * pushY / other.velocityY;
            } else {
                bounceRatio = 256 - 256 * pushX / other.velocityX;
            }
        }
    }

    // intersects the movement vector with a circle by solving a quadratic in fixed point
    public final void bounceOff(int cx, int cy, int radius) {
        hit = false;

        if (velocityX == 0 && velocityY == 0) {
            return;
        }

        // With a = speedSq, b = dot and c = offsetSq for |position + t·velocity − centre|² =
        // radius², the scaled terms give disc = (b² − 4ac)/64. The square root shifted left by 3
        // is therefore the full root, and the roots are (−b ± root)/denom with denom = 2a.
        int speedSq = velocityX * velocityX + velocityY * velocityY;
        int dot = velocityX * (x - cx) + velocityY * (y - cy) << 1;
        int offsetSq = x * x + cx * cx + y * y + cy * cy - ((x * cx + y * cy << 1) + radius * radius);
        bounceRatio = -1;

        int disc = (dot >> 3) * (dot >> 3) - speedSq * (offsetSq >> 4);
        int denom = speedSq << 1;
        // If denom comes out negative, both it and the numerators are negated, so the sign of t is
        // preserved.
        boolean neg = false;
        if (denom < 0) {
            denom = -denom;
            neg = true;
        }

        if (disc == 0) {
            bounceRatio = -dot;
            if (neg) {
                bounceRatio = -bounceRatio;
            }
        } else if (disc > 0) {
            int spread = GameScreen.fastSqrt(disc) << 3;
            int t1 = -(dot + spread);
            int t2 = -(dot - spread);
            if (neg) {
                t1 = -t1;
                t2 = -t2;
            }
            // The smaller root is taken when it is not negative; otherwise the larger one is used.
            if (t1 >= 0 && t1 < t2) {
                bounceRatio = t1;
            } else {
                bounceRatio = t2;
            }
        }

        // A hit counts for t from 0 up to about 1.09 of a step. Past one step the push is the full
        // velocity; otherwise it is the velocity scaled by t.
        if (bounceRatio >= 0 && bounceRatio <= denom + (denom >> 5) + (denom >> 4)) {
            if (bounceRatio > denom) {
                pushX = velocityX;
                pushY = velocityY;
            } else {
                pushX = bounceRatio * velocityX / denom;
                pushY = bounceRatio * velocityY / denom;
            }
            hit = true;
        }

        // Converts t to 1/256ths of a step, so a root halfway along gives 128.
        bounceRatio = (bounceRatio << 8) / denom;
    }
}
