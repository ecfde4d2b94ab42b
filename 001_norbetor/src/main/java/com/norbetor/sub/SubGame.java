package com.norbetor.sub;

import com.norbetor.game.GameMidlet;

/**
 * Final game class; each tick defers entirely to updateFrame.
 */
public final class SubGame extends GameMidlet {

	@Override
	protected final boolean tick() {
		// Returns updateFrame's result unchanged.
		return updateFrame();
	}
}
