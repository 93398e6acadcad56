package com.lanvalio.appkit.view;

import android.view.View;

/**
 * Click and long-click listener of a list item.
 */
public abstract class UIListItemListener implements View.OnClickListener, View.OnLongClickListener {
}
