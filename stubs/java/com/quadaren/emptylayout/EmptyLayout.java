// Replacement for the empty-state widget library (not served by any registry): shows the
// view_empty / view_error layouts beside a ListView, with only what this app calls.
package com.quadaren.emptylayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The state views are inflated on first use and added to the list's parent right after the list,
 * with a copy of the list's layout params as they were when this was built, so they take the
 * list's place. The shown one becomes
 * the list's empty view: the list hides it again as soon as its adapter has rows.
 */
public class EmptyLayout {

    private final Context mContext;
    private final ListView mListView;
    private final ViewGroup.LayoutParams mListParams;
    private View mEmptyView;
    private View mErrorView;
    private String mEmptyMessage;
    private String mErrorMessage;
    private View.OnClickListener mEmptyButtonClickListener;

    public EmptyLayout(Context context, ListView listView) {
        mContext = context;
        mListView = listView;
        // Taken now, before any code sizes the list to its rows.
        mListParams = copyParams(listView.getLayoutParams());
    }

    public void setEmptyMessage(String message) {
        mEmptyMessage = message;
    }

    public void setErrorMessage(String message) {
        mErrorMessage = message;
    }

    public void setEmptyButtonClickListener(View.OnClickListener listener) {
        mEmptyButtonClickListener = listener;
        if (mEmptyView != null) {
            mEmptyView.findViewById(R.id.buttonEmpty).setOnClickListener(listener);
        }
    }

    public int getEmptyViewButtonId() {
        return R.id.buttonEmpty;
    }

    public void showEmpty() {
        if (mEmptyView == null) {
            mEmptyView = addStateView(R.layout.view_empty);
            View button = mEmptyView.findViewById(R.id.buttonEmpty);
            if (button != null && mEmptyButtonClickListener != null) {
                button.setOnClickListener(mEmptyButtonClickListener);
            }
        }
        show(mEmptyView, mErrorView, mEmptyMessage);
    }

    public void showError() {
        if (mErrorView == null) {
            mErrorView = addStateView(R.layout.view_error);
        }
        show(mErrorView, mEmptyView, mErrorMessage);
    }

    private void show(View view, View other, String message) {
        if (other != null) {
            other.setVisibility(View.GONE);
        }
        TextView text = (TextView) view.findViewById(R.id.textViewMessage);
        if (text != null && message != null) {
            text.setText(message);
        }
        // setEmptyView shows the view while the adapter is empty and hides the list.
        mListView.setEmptyView(view);
    }

    private View addStateView(int layout) {
        ViewGroup parent = (ViewGroup) mListView.getParent();
        View view = LayoutInflater.from(mContext).inflate(layout, parent, false);
        view.setVisibility(View.GONE);
        if (parent != null) {
            parent.addView(view, parent.indexOfChild(mListView) + 1,
                    copyParams(mListParams));
        }
        return view;
    }

    private static ViewGroup.LayoutParams copyParams(ViewGroup.LayoutParams p) {
        if (p instanceof LinearLayout.LayoutParams) {
            return new LinearLayout.LayoutParams((LinearLayout.LayoutParams) p);
        }
        if (p instanceof RelativeLayout.LayoutParams) {
            return new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) p);
        }
        if (p instanceof FrameLayout.LayoutParams) {
            return new FrameLayout.LayoutParams((FrameLayout.LayoutParams) p);
        }
        if (p instanceof ViewGroup.MarginLayoutParams) {
            return new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) p);
        }
        if (p != null) {
            return new ViewGroup.LayoutParams(p);
        }
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
