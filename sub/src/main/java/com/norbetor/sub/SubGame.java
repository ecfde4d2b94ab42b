/*
 * Game midlet that answers each tick by returning the result of the inherited updateFrame.
 */
package com.norbetor.sub;

import com.norbetor.game.GameMidlet;

public final class SubGame extends GameMidlet {

    @Override
    protected final boolean tick() {
        return updateFrame();
    }
}
