/*
 * Shows menu entries from the native layer as rows whose colour block, value text, icons and help
 * line depend on each entry's type. The list passed to the constructor is kept and used directly.
 * update refills it in place from HhcNative.getMenuItems and redraws, while refresh only redraws.
 * getView reuses row views through a tag-held ViewHolder, resets them in initView, then hands each
 * row to one styling method chosen by type. Entries whose type matches no branch keep only the
 * reset state and their label.
 */
package com.quamevan.hhc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class MenuAdapter extends BaseAdapter {

    /**
     * This is the same object the caller passed in; update clears and refills it, so the caller
     * sees the change.
     */
    private ArrayList<DdMenuItem> mDdMenuList = null;
    private LayoutInflater mInflater;

    public MenuAdapter(ArrayList<DdMenuItem> dataSource, Context context) {
        this.mInflater = LayoutInflater.from(context);
        mDdMenuList = dataSource;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void update() {
        updateMenuList();
        notifyDataSetChanged();
    }
    
    // replace mDdMenuList data with the current native menu items
    private void updateMenuList(){
        // Clearing first drops entries that are gone from the native list; a zero-length array
        // leaves the menu empty.
        mDdMenuList.clear();
        DdMenuItem[] list = HhcNative.getMenuItems();
        for(int i=0; i< list.length; i++){
            mDdMenuList.add(list[i]);
        }
    }

    @Override
    public int getCount() {
        return mDdMenuList.size();
    }

    @Override
    public DdMenuItem getItem(int position) {
        return mDdMenuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            // The row is inflated with no parent, so layout attributes on the XML root are not
            // applied; this is the case the class-level InflateParams suppression covers.
            convertView = mInflater.inflate(R.layout.menu_item, null);

            holder.colorBlock = convertView.findViewById(R.id.color_id);
            holder.label = (TextView) convertView.findViewById(R.id.label);
            holder.value = (TextView) convertView.findViewById(R.id.value);
            holder.help = (TextView) convertView.findViewById(R.id.help);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // This must run before the type branch, because each branch sets only what it needs and
        // relies on this reset for everything else.
        initView(position, convertView, holder);

        if (mDdMenuList.get(position).type == MitObjectType.MENU) {
            getMitMenu(position, holder);
        } else if (mDdMenuList.get(position).type == MitObjectType.VAR) {
            getMitVar(position, convertView, holder);
        }  else if (mDdMenuList.get(position).type == MitObjectType.METHOD) {
            getMitMethod(position, holder);
        }  else if (mDdMenuList.get(position).type == MitObjectType.BITVALUE) {
            getMitBitValue(position, holder);
        }
        else if (mDdMenuList.get(position).type == MitObjectType.LOCAL_VAR) {
            getLocalVar(position, holder);
        }

        return convertView;
    }

    private void initView(int position, View convertView, ViewHolder holder){
        // Undoes the 24-pixel left padding that bit values set, and the block colour of the last row.
        holder.colorBlock.setPadding(0, 0, 0, 0);
        holder.colorBlock.setBackgroundResource(0);
        holder.label.setText(mDdMenuList.get(position).label);
        holder.label.setCompoundDrawables(null, null, null, null);
        holder.value.setCompoundDrawables(null, null, null, null);
        holder.value.setVisibility(View.GONE);
        holder.help.setVisibility(View.GONE);
        // Resets the row background, which getMitVar turns orange for edited variables.
        convertView.setBackgroundResource(R.color.menu_item_bg);
    }
    private void getMitBitValue(int position, ViewHolder holder) {
        holder.colorBlock.setBackgroundResource(R.color.menu_item_bitvar_block);
        // Bit value rows show only the label and the block, and their value and help stay hidden
        // from initView.
        holder.colorBlock.setPadding(24, 0, 0, 0);
    }

    private void getHelp(int position, ViewHolder holder) {
        String myString = mDdMenuList.get(position).help;
        // Null or empty help hides the line with GONE, so rows without help take no extra height.
        if ((myString != null) && (myString.length() > 0)) {
            holder.help.setText(myString);
            holder.help.setVisibility(View.VISIBLE);
        } else {
            holder.help.setVisibility(View.GONE);
        }
    }
    private void getMitMethod(int position, ViewHolder holder){
        holder.colorBlock.setBackgroundResource(R.color.menu_item_method_block);
        holder.value.setText(mDdMenuList.get(position).value);
        holder.value.setVisibility(View.VISIBLE);
        Drawable img = HhcApp.getInstance().getResources().getDrawable(
                android.R.drawable.ic_menu_preferences);        
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
        // first set to its minimum size.
        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
        holder.value.setCompoundDrawables(null, null, img, null);
        getHelp(position, holder);
    }
    private void getMitVar(int position, View convertView, ViewHolder holder){

        // The trend icon goes after the label only when the device is online and the variable
        // supports trends; otherwise the label keeps the empty drawables set in initView.
        if (HhcNative.isOnlineMode()&& HhcNative.doesVarSupportTrend(mDdMenuList.get(position).id)) {
            Drawable img = HhcApp.getInstance().getResources()
                    .getDrawable(R.drawable.ic_var_trend);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            holder.label.setCompoundDrawables(null, null, img, null);
        }

        if (HhcNative.isVarWritable(mDdMenuList.get(position).id)) {
            holder.colorBlock.setBackgroundResource(R.color.menu_item_var_block);
        } else {
            holder.colorBlock.setBackgroundResource(R.color.menu_item_var_block_ro);
        }
        // An edited variable's orange background replaces the default set in initView, and
        // unedited rows keep that default.
        if (HhcNative.isVarEdited(mDdMenuList.get(position).id)) {
            convertView.setBackgroundResource(android.R.color.holo_orange_light);
        }
 
        // Value and unit are joined with a space, so value "4.0" and unit "mA" give "4.0 mA".
        holder.value.setText(mDdMenuList.get(position).value + " "
                + mDdMenuList.get(position).unit);
        holder.value.setVisibility(View.VISIBLE);
        getHelp(position, holder);
    }    
    private void getMitMenu(int position, ViewHolder holder){
        holder.colorBlock.setBackgroundResource(R.color.menu_item_menu_block);
        holder.value.setText(mDdMenuList.get(position).value);
          
        Drawable img = HhcApp.getInstance().getResources()
                .getDrawable(R.drawable.ic_action_right_arrow);
        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
        holder.value.setCompoundDrawables(null, null, img, null);
        holder.value.setVisibility(View.VISIBLE);
        getHelp(position, holder);
    }    
    private void getLocalVar(int position, ViewHolder holder){
    	// Local variables always use the read-only block colour, with no writability check, trend
    	// icon or edit highlight.
    	holder.colorBlock.setBackgroundResource(R.color.menu_item_var_block_ro);
        holder.value.setText(mDdMenuList.get(position).value + " "
                + mDdMenuList.get(position).unit);
        holder.value.setVisibility(View.VISIBLE);
        getHelp(position, holder);
    }

    /**
     * Holds the four views found once when a row is inflated, stored as the row's tag so that
     * reused rows skip findViewById.
     */
    public final class ViewHolder {
        public View colorBlock;
        public TextView label;
        public TextView value;
        public TextView help;
    }
}
