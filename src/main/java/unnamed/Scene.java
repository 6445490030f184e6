/*
 * Base for the screens GameCanvas runs: start on entry, update and render each frame, optional
 * hooks for leaving, visibility and keys; active records activation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    public boolean active = false;

    public abstract boolean start();

    public void onLeave() {
    }

    public void activate() {
        this.active = true;
    }

    public void deactivate() {
        this.active = false;
    }

    public void onVisibility(boolean visible) {
    }

    public void onKey() {
    }

    public abstract void update();

    public abstract void render(Graphics graphics);
}
