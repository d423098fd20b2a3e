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
import com.selbeto.randtone.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The Class AddRingtoneAdapter.
 */
public class AddRingtoneAdapter extends BaseAdapter {

    /**
     * The context.
     */
    private Context context;

    /**
     * The list.
     */
    private ArrayList<RingtoneInfo> ringtones;

    /**
     * The checked.
     */
    private Map<Integer, Boolean> checkedStates;

    /**
     * The checked positions.
     */
    private HashSet<String> selectedPositions;

    /**
     * The type.
     */
    private int ringtoneType;

    /**
     * The count.
     */
    private int selectableCount;

    /**
     * The play listener.
     */
    private OnPlayClickListener playListener;

    /**
     * The selection the listener of select ringtone.
     */
    private OnSelectionCountListener selectionListener;

    /**
     * Check the button is busy or not,it is not busy when it is 'false'.
     */
    private boolean busy = false;

    /**
     * record the playing position.
     */
    private int playingPosition = -1;

    /**
     * Message 1 clears busy. It is posted 500 ms after a deselect-all, so select-all taps during
     * that window are ignored.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                busy = false;
            }
        };
    };

    /**
     * Instantiates a new add ringtone adapter.
     *
     * @param context the context
     * @param list    the list
     * @param type    the type.
     */
    public AddRingtoneAdapter(Context context,
                              ArrayList<RingtoneInfo> list, int type) {
        // Ringtones that already have a record are not selectable and do not count toward
        // selectableCount. Every position starts unchecked.
        super();
        this.context = context;
        this.ringtones = list;
        this.ringtoneType = type;
        this.checkedStates = new HashMap<Integer, Boolean>();
        this.selectedPositions = new HashSet<String>();
        // checkedStates gets a key for each position 0..size-1. Later get() calls unbox these
        // values and need the key present.
        for (int i = 0; i < ringtones.size(); i++) {
            if (!AppUtils.checkRingtoneRecord(context, ringtoneType,
                    ringtones.get(i).getPath())) {
                this.selectableCount = this.selectableCount + 1;
            }
            checkedStates.put(i, false);
        }
    }

    /**
     * Bind a click listener.
     *
     * @param view the view
     */
    private void bindPlayClick(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.play_img_layout) {
                    // get the position tag and call click listener.
                    int position = Integer.parseInt(view.getTag().toString());
                    // setPlayListener must be called before any play click can arrive.
                    playListener.onPlayClick(position);
                }
            }
        });
    }

    /**
     * This returns the live set, not a copy. Entries are row positions written as decimal strings.
     */
    public HashSet<String> getSelectedPositions() {
        return selectedPositions;
    }

    /**
     * Sets the play listener.
     *
     * @param listener the new play listener
     */
    public void setPlayListener(OnPlayClickListener listener) {
        this.playListener = listener;
    }

    /**
     * Sets the selection count listener.
     *
     * @param listener the listener
     */
    public void setSelectionListener(OnSelectionCountListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Sets the playing position.
     *
     * @param position the new playing position
     */
    public void setPlayingPosition(int position) {
        this.playingPosition = position;
    }

    /**
     * Select all/Deselect the ringtones.
     */
    public void toggleSelectAll() {
        if (busy) return;
        // All selectable rows checked means deselect all; anything less selects every selectable
        // row. Example: 5 ringtones with 2 recorded gives selectableCount 3. At 3 selected a tap
        // clears; at 0 to 2 it selects all 3.
        if (selectedPositions.size() == selectableCount) {
            // Only the deselect path locks out repeat taps. Selecting all never sets busy.
            busy = true;
            handler.sendEmptyMessageDelayed(1, 500);
            for (int i = 0; i < ringtones.size(); i++) {
                checkedStates.put(i, false);
            }
            this.selectedPositions.clear();
            this.clearSelection();
        } else {
            for (int i = 0; i < ringtones.size(); i++) {
                if (!AppUtils.checkRingtoneRecord(context, ringtoneType,
                        ringtones.get(i).getPath())) {
                    this.checkedStates.put(i, true);
                    this.selectedPositions.add(String.valueOf(i));
                }
            }
        }
        int checkCount = selectedPositions.size();
        // setSelectionListener must be called first. It receives (selected, selectable).
        selectionListener.onCountChanged(checkCount, selectableCount);
        notifyDataSetChanged();
    }

    /**
     * Toggle the selection of a ringtone.
     *
     * @param position the position
     */
    public void toggleItem(int position) {
        // position must be in 0..size-1. Otherwise get() returns null and unboxing throws. This
        // path does not consult the ringtone record.
        boolean currentCheck = !checkedStates.get(position);
        checkedStates.put(position, currentCheck);
        if (currentCheck) {
            this.selectedPositions.add(String.valueOf(position));
        } else {
            this.selectedPositions.remove(String.valueOf(position));
        }
        int checkCount = selectedPositions.size();
        selectionListener.onCountChanged(checkCount, selectableCount);
        notifyDataSetChanged();
    }

    /**
     * Clear selected state of all ringtones.
     */
    public void clearSelection() {
        // Unlike the toggles, this does not report a new count to the selection listener.
        for (int i = 0; i < ringtones.size(); i++) {
            checkedStates.put(i, false);
        }
        this.selectedPositions.clear();
        notifyDataSetChanged();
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
        // Row position is used as the id, so ids change when the list changes.
        return position;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RingtoneInfo ringtone = ringtones.get(position);
        AddRingtoneHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.add_ringtone_item, null);

            holder = new AddRingtoneHolder();
            // initialize widgets.
            holder.statusImage = (ImageView) convertView
                    .findViewById(R.id.ringtone_status);
            holder.playLayout = (LinearLayout) convertView
                    .findViewById(R.id.play_img_layout);
            holder.playImage = (ImageView) convertView
                    .findViewById(R.id.play_img);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.ringtone_name);
            holder.artistText = (TextView) convertView
                    .findViewById(R.id.ringtone_artist);
            holder.durationText = (TextView) convertView
                    .findViewById(R.id.ringtone_duration);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.ringtone_check);
            convertView.setTag(holder);
        } else {
            holder = (AddRingtoneHolder) convertView.getTag();
        }
        // A recorded ringtone shows a status icon in place of its checkbox. The icon marks whether
        // it is the current system default for ringtoneType.
        if (AppUtils.checkRingtoneRecord(context, ringtoneType,
                ringtone.getPath())) {
            Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(
                    context, ringtoneType);
            // A null default Uri means no row gets the used icon.
            if (defaultUri != null
                    && defaultUri.toString().equals(ringtone.getUri())) {
                holder.statusImage.setImageResource(R.drawable.ic_used);
            } else {
                holder.statusImage.setImageResource(R.drawable.ic_used_not);
            }
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.statusImage.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        holder.nameText.setText(ringtone.getTitle());
        holder.artistText.setText(ringtone.getArtist());
        long duration = ringtone.getDuration();
        // A zero duration hides the text with INVISIBLE rather than GONE, so the row keeps its
        // layout width.
        if (duration != 0) {
            holder.durationText.setText(AppUtils
                    .formatDuration(duration));
            holder.durationText.setVisibility(View.VISIBLE);
        } else {
            holder.durationText.setVisibility(View.INVISIBLE);
        }
        // This must be set on every bind, because a recycled view still carries the previous row's
        // checked state.
        holder.checkBox.setChecked(checkedStates.get(position));
        holder.playLayout.setTag(position);
        // Each bind replaces the listener. The position it reports comes from the tag set just
        // above.
        bindPlayClick(holder.playLayout);
        // set play image background.
        if (playingPosition == position) {
            holder.playLayout.findViewById(R.id.play_img).setBackgroundDrawable(
                    context.getResources().getDrawable(
                            R.drawable.ic_media_pause));
        } else {
            holder.playLayout.findViewById(R.id.play_img).setBackgroundDrawable(
                    context.getResources().getDrawable(
                            R.drawable.ic_media_play));
        }
        return convertView;
    }

    /**
     * View holder of a list item.
     */
    class AddRingtoneHolder {

        /**
         * The status image.
         */
        private ImageView statusImage;

        /**
         * The play layout.
         */
        private LinearLayout playLayout;

        private ImageView playImage;

        /**
         * The name text.
         */
        private TextView nameText;

        /**
         * The artist text.
         */
        private TextView artistText;

        /**
         * The duration text.
         */
        private TextView durationText;

        /**
         * The check and uncheck.
         */
        private CheckBox checkBox;
    }

    /**
     * Click listener when click play button.
     */
    public interface OnPlayClickListener {

        /**
         * Called when click play button.
         *
         * @param position the position of the clicked item.
         */
        void onPlayClick(int position);
    }

    /**
     * Listener of selected ringtone count changed.
     */
    public interface OnSelectionCountListener {

        /**
         * Called when select ringtone count changed.
         *
         * @param count Selected ringtone count.
         */
        void onCountChanged(int count, int total);
    }
}
