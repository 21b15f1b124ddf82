/*
 * Keeps the row list and view recycling in one place: getView inflates a row only when none is
 * recycled, picking the layout by view type, and always hands the row to fillUp to bind. setData
 * and delete change the list and tell the list view to redraw.
 */
package uikit.component.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over mData: each row is inflated from getItemLayoutResId and bound in fillUp.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mData = new ArrayList<T>();

    public BaseListAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<T> data) {
        // Keeps the caller's list itself, not a copy, so later changes to it show after the next
        // notify.
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // getItemViewType returns 0 by BaseAdapter's default unless a subclass overrides it
            // together with getViewTypeCount.
            convertView = LayoutInflater.from(mContext).inflate(getItemLayoutResId(getItemViewType(position)), parent, false);
        }
        // A recycled row still holds the previous item's values, so fillUp must set every view it
        // uses.
        fillUp(convertView, position);
        return convertView;
    }

    protected abstract void fillUp(View convertView, int position);

    protected abstract int getItemLayoutResId(int viewType);

    protected View getViewById(View convertView, int id) {
        return convertView.findViewById(id);
    }

    protected TextView getTextViewById(View convertView, int id, String text) {
        TextView tv = convertView.findViewById(id);
        tv.setText(text);
        return tv;
    }

    public void delete(T item) {
        // List.remove drops only the first element equal to item.
        mData.remove(item);
        notifyDataSetChanged();
    }
}
