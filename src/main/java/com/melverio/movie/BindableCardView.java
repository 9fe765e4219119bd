package com.melverio.movie;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.leanback.widget.BaseCardView;

/**
 * A card that inflates its layout into itself, so subclasses can bind its views, and shows an item
 * given to bind.
 */
public abstract class BindableCardView<T> extends BaseCardView {

    public BindableCardView(Context context, int cardWidth, boolean isTv) {
        super(context);
        setFocusable(true);
        LayoutInflater.from(context).inflate(getLayoutResource(cardWidth, isTv), this);
    }

    protected abstract void bind(T item);

    protected abstract int getLayoutResource(int cardWidth, boolean isTv);
}
