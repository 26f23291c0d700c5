/*
 * Fills a home-screen grid with icon-and-text tiles whose set depends on the manufacturer string
 * from HhcApp.getAppManufactor. The constructor picks the text array once, and its length fixes
 * the tile count. getView reads the manufacturer again to pick the matching image array and
 * indexes both arrays by position. Each image array must therefore hold at least as many entries
 * as the string array chosen for the same manufacturer, in the same tile order.
 */
package com.quamevan.hhc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MyGridAdapter extends BaseAdapter {
    private Context mContext;

    /**
     * One image set per manufacturer string, matched by position to the text array of the same
     * branch; mImgsCommon serves any string that matches no branch.
     */
    public int[] mImgsWoya = { R.drawable.img_bluetooth, R.drawable.img_usb,
            R.drawable.img_wifi, R.drawable.img_remote, R.drawable.img_setting,
            R.drawable.img_help, R.drawable.img_guide,
            R.drawable.img_transmitter, R.drawable.img_mall };
    
    public int[] mImgsDer = { R.drawable.img_bluetooth_der,
        R.drawable.img_usb_der, R.drawable.img_wifi_der,
        R.drawable.img_remote_der, R.drawable.img_setting_der,
        R.drawable.img_help_der };
    
    public int[] mImgsEndkos = { R.drawable.img_bluetooth_endkos,
            R.drawable.img_usb_endkos, R.drawable.img_wifi_endkos,
            R.drawable.img_remote_endkos, R.drawable.img_setting_endkos,
            R.drawable.img_help_endkos };
    
    public int[] mImgsBoer = { R.drawable.img_bluetooth_boer,
            R.drawable.img_usb_boer, R.drawable.img_wifi_boer,
            R.drawable.img_remote_boer, R.drawable.img_setting_boer,
            R.drawable.img_help_boer };
    
    public int[] mImgsRock = { R.drawable.img_bluetooth,
            R.drawable.img_usb, R.drawable.img_remote,
            R.drawable.img_setting, R.drawable.img_help };

    public int[] mImgsCommon = { R.drawable.img_bluetooth, R.drawable.img_usb,
            R.drawable.img_wifi, R.drawable.img_remote, R.drawable.img_setting,
            R.drawable.img_help, R.drawable.img_guide,
            R.drawable.img_transmitter };

    public int[] mImgsWise = { R.drawable.img_bluetooth, R.drawable.img_usb,
            R.drawable.img_wifi, R.drawable.img_remote, R.drawable.img_setting,
            R.drawable.img_help };

    public int[] mImgsKeda = { R.drawable.img_bluetooth, R.drawable.img_usb,
            R.drawable.img_remote, R.drawable.img_setting, R.drawable.img_help,
            R.drawable.img_guide };

    public int[] mImgsPub = { R.drawable.img_bluetooth, R.drawable.img_usb,
            R.drawable.img_wifi, R.drawable.img_remote, R.drawable.img_guide,
            R.drawable.img_transmitter };

    /**
     * Set only in the constructor, so it is not reloaded if the manufacturer value changes later,
     * while getView reads that value on every call.
     */
    public String[] mImgTexts;

    public MyGridAdapter(Context mContext) {
        this.mContext = mContext;
        // Each known value selects its own string-array resource; any other value falls through to
        // home_grid_texts, which getView pairs with mImgsCommon.
        String appManufactor = HhcApp.getAppManufactor();
        if (appManufactor.equals("woya")) {
            mImgTexts = mContext.getResources().getStringArray(
                    R.array.home_grid_texts_woya);
        } else if (appManufactor.equals("dersensor")) {
        	mImgTexts = mContext.getResources().getStringArray(
                    R.array.home_grid_texts_der);
        } else if (appManufactor.equals("boer")) {
        	mImgTexts = mContext.getResources().getStringArray(
                    R.array.home_grid_texts_boer);
        } else if (appManufactor.equals("rock")) {
        	mImgTexts = mContext.getResources().getStringArray(
                    R.array.home_grid_texts_rock);
        } else if (appManufactor.equals("endkos")) {
            mImgTexts = mContext.getResources()
                    .getStringArray(R.array.home_grid_texts_endkos);
        } else if (appManufactor.equals("wise")) {
            mImgTexts = mContext.getResources()
                    .getStringArray(R.array.home_grid_texts_wise);
        } else if (appManufactor.equals("keda")) {
            mImgTexts = mContext.getResources()
                    .getStringArray(R.array.home_grid_texts_keda);
        } else if (appManufactor.equals("pub")) {
            mImgTexts = mContext.getResources()
                    .getStringArray(R.array.home_grid_texts_pub);
        } else {
            mImgTexts = mContext.getResources().getStringArray(
                    R.array.home_grid_texts);
        }
    }

    // 告诉GridView里有多少个item
    public int getCount() {
        // A text array of six labels, for example, gives six tiles, numbered 0 to 5 for getView.
        return mImgTexts.length;
    }

    // 根据位置position返回一个对应的对象（position对应数据集合Data的索引）
    public Object getItem(int position) {
        // Returns the boxed position itself, since the tiles carry no data object beyond their
        // index.
        return position;
    }

    // 获得item的id（position对应数据集合Data的索引）
    public long getItemId(int position) {
        return position;
    }

    /**
     * 每次绘制GridView的Item时调用，复用convertView
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Read on each call rather than stored, so it must return the value the constructor saw,
    	// or the texts and images come from different sets.
    	String appManufactor = HhcApp.getAppManufactor();
        // Only a new row is inflated; a recycled one keeps its layout and gets its image and text
        // replaced below.
        if (convertView == null)  {    
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.grid_item, parent, false);
        }
        
        TextView tv = BaseViewHolder.get(convertView, R.id.tv_item);
        ImageView iv = BaseViewHolder.get(convertView, R.id.iv_item);
          
        if (appManufactor.equals("woya")) {
            // Branch order and strings match the constructor's, so each manufacturer's images pair
            // with its own labels, and unmatched strings use mImgsCommon.
            iv.setBackgroundResource(mImgsWoya[position]);
        } else if (appManufactor.equals("dersensor")) {
        	iv.setBackgroundResource(mImgsDer[position]);
        } else if (appManufactor.equals("boer")) {
        	iv.setBackgroundResource(mImgsBoer[position]);
        } else if (appManufactor.equals("rock")) {
        	iv.setBackgroundResource(mImgsRock[position]);
        } else if (appManufactor.equals("endkos")) {
            iv.setBackgroundResource(mImgsEndkos[position]);
        } else if (appManufactor.equals("wise")) {
            iv.setBackgroundResource(mImgsWise[position]);
        } else if (appManufactor.equals("keda")) {
            iv.setBackgroundResource(mImgsKeda[position]);
        } else if (appManufactor.equals("pub")) {
            iv.setBackgroundResource(mImgsPub[position]);
        } else {
            iv.setBackgroundResource(mImgsCommon[position]);
        }
        
        // The label uses the same index, so tile n shows image n of the chosen set and label n of
        // its text array.
        tv.setText(mImgTexts[position]);
        
        return convertView;
    }
}
