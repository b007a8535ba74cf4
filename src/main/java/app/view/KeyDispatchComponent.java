package app.view;

import androidx.core.view.KeyEventDispatcher;

/** A component whose default key dispatch can be called. */
public interface KeyDispatchComponent extends KeyEventDispatcher.Component {
}
