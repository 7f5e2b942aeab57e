package com.sencha.nimblekit.plugins;

import android.content.Intent;

/**
 * Base class of every plugin. The engine clears result before each action and hands it back to
 * the page afterwards.
 */
public abstract class SNW3CAction {

	public String result = null;

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
