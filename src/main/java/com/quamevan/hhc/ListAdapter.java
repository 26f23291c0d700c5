/*
 * Backs a list of devices. Each row shows a name and a signal value taken from a string map. Its
 * connect button calls connect(mContext) on the entry at the same index in a separate list of
 * Adapter objects. Both lists are held by reference and matched by position, and updateAdapter can
 * swap the second list later.
 */
package com.quamevan.hhc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Map<String, String>> mItems;
	private List<? extends Adapter> mAdapters;

	public ListAdapter(Context context, ArrayList<Map<String, String>> items, List<? extends Adapter> adapter) {
		mContext = context;
		mItems = items;
		mAdapters = adapter;
	}


	@Override
	public int getCount() {
		return mItems.size();
	}

    /**
     * Empties the shared item list in place but does not call notifyDataSetChanged, so a bound
     * list view keeps showing old rows until that is called.
     */
    public void clear() {
        if (mItems != null) {
            mItems.clear();
        }
    }

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {

		return mItems.get(position);
	}

    public void updateAdapter(List<? extends Adapter> adapter) {
        mAdapters = adapter;
    }

	public ArrayList<Map<String, String>> getItems(){
		return mItems;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final ViewHolder vh;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item, viewGroup, false);
			vh = new ViewHolder();
			vh.name = (TextView) convertView.findViewById(R.id.dev_name);
			vh.rssi = (TextView) convertView.findViewById(R.id.dev_rssi);
			vh.connect = (Button) convertView.findViewById(R.id.dev_connect);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		Map<String, String> item = mItems.get(position);
		vh.name.setText(item.get("dev_name"));
		vh.rssi.setText(item.get("dev_rssi"));
		vh.connect.setTag(Integer.valueOf(position));
		// A new listener is set on every bind, so a recycled row's button uses this row's
		// position, not the position it was inflated for.
		vh.connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // When updateAdapter has set the list to null, the click does nothing.
			    if (mAdapters != null) {
			        mAdapters.get(position).connect(mContext);
			    }
			}
		});

		return convertView;
	}

	static class ViewHolder {
		private TextView name;
		private TextView rssi;
		private Button connect;
	}
}
