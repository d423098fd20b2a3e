package com.selbeto.randtone.adapter;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbeto.randtone.R;
import com.selbeto.randtone.data.RingtoneInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The Class SelectedRingtoneAdapter.
 */
public class SelectedRingtoneAdapter extends BaseAdapter {

    /**
     * The context.
     */
    private Context context;

    /**
     * The ringtones.
     */
    private ArrayList<RingtoneInfo> ringtones;

    /**
     * The checked states.
     */
    private Map<Integer, Boolean> checkedStates;

    /**
     * The selected ids.
     */
    private HashSet<Integer> selectedIds;

    /**
     * The type.
     */
    private int ringtoneType;

    /**
     * The listener.
     */
    private SelectedRingtoneListener listener;

    /**
     * Check the button is busy or not,it is not busy when it is 'false'.
     */
    private boolean busy = false;

    /**
     * Position of the item whose action buttons are shown.
     */
    private int expandedPosition = -1;

    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                busy = false;
            }
        };
    };

    /**
     * Instantiates a new selected ringtone list adapter.
     *
     * @param context the context
     * @param list    the list
     * @param type    the type.
     */
    public SelectedRingtoneAdapter(Context context, ArrayList<RingtoneInfo> list,
                                   int type) {
        // Every listed ringtone can be checked, so no selectable count is kept. All positions
        // start unchecked.
        super();
        this.context = context;
        this.ringtones = list;
        this.ringtoneType = type;
        this.checkedStates = new HashMap<Integer, Boolean>();
        this.selectedIds = new HashSet<Integer>();
        for (int i = 0; i < ringtones.size(); i++) {
            checkedStates.put(i, false);
        }
    }

    /**
     * Bind a click listener.
     *
     * @param view the view
     */
    private void bindClicks(View view) {
        // One handler shape serves all row views. It dispatches by view id and reads the keyed
        // tags set in getView.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                switch (id) {
                    // The listener gets the row position and the play_img inside the clicked
                    // layout, so the callee can change that icon.
                    case R.id.item_play:
                        // get the position tag and call click listener.
                        int playPosition = Integer.parseInt(view.getTag(R.string.set_tag_key_position)
                                .toString());
                        // pass the current position to the listener.
                        listener.onPlayClick(playPosition, view.findViewById(R.id.play_img));
                        break;
                    case R.id.item_set:
                        // get the position tag and call click listener.
                        int recordPosition = Integer.parseInt(view.getTag(R.string.set_tag_key_position)
                                .toString());
                        // pass the current position to the listener.
                        listener.onSetClick(recordPosition);
                        break;
                    // The delete tag holds the ringtone id, not a position, so the listener
                    // receives an id.
                    case R.id.item_delete:
                        // get the id tag and call click listener.
                        int deletePosition = Integer.parseInt(view.getTag(R.string.set_tag_key_id)
                                .toString());
                        // pass the ringtone id to the listener.
                        listener.onDeleteClick(deletePosition);
                        break;
                    // The position updates checkedStates, while the selection itself is recorded
                    // by ringtone id. No listener is called and no refresh is triggered.
                    case R.id.ringtone_check:
                        int position = Integer.parseInt(view.getTag(R.string.set_tag_key_position)
                                .toString());
                        int id2 = Integer.parseInt(view.getTag(R.string.set_tag_key_id)
                                .toString());
                        boolean currentCheck = ((CheckBox) view).isChecked();
                        checkedStates.put(position, currentCheck);
                        if (currentCheck) {
                            selectedIds.add(id2);
                        } else {
                            selectedIds.remove(id2);
                        }
                        break;

                }
            }
        });
    }

    /**
     * Toggle the expanded item.
     *
     * @param position the position of the item.
     */
    public void toggleExpanded(int position) {
        // Tapping the expanded row collapses it, and tapping another row moves the expansion
        // there. -1 means none is expanded. The caller must refresh the list to show the change.
        expandedPosition = (expandedPosition == position ? -1 : position);
    }

    /**
     * set listener of the item.
     *
     * @param listener listener.
     */
    public void setListener(SelectedRingtoneListener listener) {
        this.listener = listener;
    }

    /**
     * Set ringtone list after delete ringtones.
     *
     * @param ringtones ringtone list.
     */
    public void setRingtones(ArrayList<RingtoneInfo> ringtones) {
        // Replacing the list gives a fresh map with every position unchecked.
        this.ringtones = ringtones;
        this.checkedStates = new HashMap<Integer, Boolean>();
        for (int i = 0; i < this.ringtones.size(); i++) {
            checkedStates.put(i, false);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return ringtones.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return ringtones.get(position);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RingtoneInfo ringtone = ringtones.get(position);
        SelectedRingtoneHolder holder;
        if (convertView == null) {
            // Inflating against the parent without attaching applies the parent's layout params to
            // the row.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.selected_ringtone_item, parent, false);
            holder = new SelectedRingtoneHolder();

            // initialize widgets.
            holder.statusImage = (ImageView) convertView
                    .findViewById(R.id.ringtone_status);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.ringtone_name);
            holder.hideLayout = (LinearLayout) convertView
                    .findViewById(R.id.hide_layout);
            holder.playLayout = (LinearLayout) convertView
                    .findViewById(R.id.item_play);
            holder.setLayout = (LinearLayout) convertView
                    .findViewById(R.id.item_set);
            holder.deleteLayout = (LinearLayout) convertView
                    .findViewById(R.id.item_delete);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.ringtone_check);
            convertView.setTag(holder);
        } else {
            holder = (SelectedRingtoneHolder) convertView.getTag();
        }
        // Only the ringtone whose Uri string equals the current system default for ringtoneType
        // gets the used icon. A null default marks none.
        Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(
                context, ringtoneType);
        if (defaultUri != null
                && defaultUri.toString().equals(ringtone.getUri())) {
            holder.statusImage.setImageResource(R.drawable.ic_used);
        } else {
            holder.statusImage.setImageResource(R.drawable.ic_used_not);
        }
        holder.nameText.setText(ringtone.getTitle());
        // Keyed tags let one checkbox carry both its position and its ringtone id. The keys must
        // be resource ids.
        holder.checkBox.setTag(R.string.set_tag_key_position, position);
        holder.checkBox.setTag(R.string.set_tag_key_id, ringtone.getId());
        boolean checked = checkedStates.get(position);
        holder.checkBox.setChecked(checked);
        bindClicks(holder.checkBox);
        // Only the expanded row shows its action buttons. Recycled rows are set GONE explicitly.
        if (position == expandedPosition) {
            holder.hideLayout.setVisibility(View.VISIBLE);
        } else {
            holder.hideLayout.setVisibility(View.GONE);
        }
        holder.playLayout.setTag(R.string.set_tag_key_position, position);
        bindClicks(holder.playLayout);
        holder.setLayout.setTag(R.string.set_tag_key_position, position);
        bindClicks(holder.setLayout);
        // Delete is tagged with the ringtone id only. Play and set are tagged with position only.
        holder.deleteLayout.setTag(R.string.set_tag_key_id, ringtone.getId());
        bindClicks(holder.deleteLayout);
        return convertView;
    }

    /**
     * Selected ringtone item listener.
     */
    public static interface SelectedRingtoneListener {

        /**
         * Called when click 'set' button.
         *
         * @param position the position
         */
        void onSetClick(int position);

        /**
         * Called when click play button.
         *
         * @param position   the position
         * @param playButton which button.
         */
        void onPlayClick(int position, View playButton);

        /**
         * Called when click delete button.
         *
         * @param id the id of deleted item.
         */
        void onDeleteClick(int id);
    }

    /**
     * View holder of a list item.
     */
    class SelectedRingtoneHolder {

        /**
         * The status image.
         */
        private ImageView statusImage;

        /**
         * The ringtone name.
         */
        private TextView nameText;

        /**
         * Hide buttons layout.
         */
        private LinearLayout hideLayout;

        /**
         * Play button.
         */
        private LinearLayout playLayout;

        /**
         * Set button.
         */
        private LinearLayout setLayout;

        /**
         * Delete button.
         */
        private LinearLayout deleteLayout;

        /**
         * The check and uncheck.
         */
        private CheckBox checkBox;
    }
}
