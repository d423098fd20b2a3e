/*
 * Supplies list or grid cells that pair each icon resource with the label at the same index of the
 * action_type string array, reusing recycled cells through a holder stored in the view tag.
 */
package com.selbeto.randtone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbeto.randtone.R;

public class ActionAdapter extends BaseAdapter {
    private Context context;
    public int[] actionIcons;

    public ActionAdapter(Context context,int[] actionIcons) {
        this.context = context;
        this.actionIcons = actionIcons;
    }
    @Override
    public int getCount() {// 得到数组的长度
        // The item count follows the icon array, so the action_type string array must hold at
        // least as many entries or getView fails on the last positions.
        return actionIcons.length;
    }

    @Override
    public Object getItem(int position) {// 得到对象
        // Returns the position itself, boxed as an Integer, rather than the icon resource.
        return position;
    }

    @Override
    public long getItemId(int position) {// 得到position
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActionHolder holder ;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.select_action_item,null);
            holder = new ActionHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.image_view);
            holder.label = (TextView) convertView.findViewById(R.id.action_text);
            convertView.setTag(holder);
        }else {
            // Recycled cells carry their holder in the tag, so findViewById runs only once per
            // inflated cell.
            holder = (ActionHolder) convertView.getTag();
        }
        holder.icon.setImageResource(actionIcons[position]);
        // 设置显示图片.
        holder.label.setText(context.getResources().getStringArray(R.array.action_type)[position]);
        // 设置显示名称.
        return convertView;
    }

    static class ActionHolder {
        private ImageView icon;
        private TextView label;
    }
}
