/*
 * Backs a list of folders and audio files whose rows can be checked. It keeps each row's checked
 * flag by position in checkedStates and the checked positions, as decimal strings, in
 * selectedPositions. An entry counts as selectable only when AppUtils.checkRingtoneRecord returns
 * false for its path; such recorded files show a status icon instead of a checkbox. Checkbox
 * clicks, toggleSelectAll, clearSelection and setFiles update both collections together. Checkbox
 * clicks and toggleSelectAll also report the new count against selectableCount to the
 * OnFileSelectionListener, which must be set before either runs.
 */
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
import android.widget.TextView;

import com.selbeto.randtone.R;
import com.selbeto.randtone.data.FileInfo;
import com.selbeto.randtone.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The Class FileChooserAdapter.
 */
public class FileChooserAdapter extends BaseAdapter {

    /**
     * The context.
     */
    private Context context;

    /**
     * The files.
     */
    private ArrayList<FileInfo> files;

    /**
     * The checked.
     */
    private Map<Integer, Boolean> checkedStates;

    /**
     * The selected paths.
     */
    private HashSet<String> selectedPositions;

    /**
     * The number can be chose.
     */
    private int selectableCount;

    /**
     * The type.
     */
    private int ringtoneType;

    /**
     * The listener of file number selection changed.
     */
    private OnFileSelectionListener selectionListener;

    /**
     * Check the button is busy or not,it is not busy when it is 'false'.
     */
    private boolean busy = false;

    /**
     * Created without a Looper argument, this handler posts to the looper of the thread that
     * builds the adapter; message 1 ends the 500 ms lockout started by toggleSelectAll.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                busy = false;
            }
        }

        ;
    };


    /**
     * Instantiates a new file chooser adapter.
     *
     * @param context the context
     * @param files   the files
     * @param type    the type
     */
    public FileChooserAdapter(Context context,
                              ArrayList<FileInfo> files, int type) {
        super();
        this.context = context;
        this.files = files;
        this.ringtoneType = type;
        this.checkedStates = new HashMap<Integer, Boolean>();
        this.selectedPositions = new HashSet<String>();
        // Counts the selectable entries and seeds a false flag for every index, because getView
        // and the click handler unbox checkedStates.get(position) and need an entry at each
        // position. Example: five files of which two are already recorded give selectableCount 3.
        for (int i = 0; i < this.files.size(); i++) {
            if (!AppUtils.checkRingtoneRecord(this.context,
                    ringtoneType, this.files.get(i).getPath())) {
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
    private void bindCheckClick(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                // The handler is bound only to row checkboxes, from getView; the id test confirms
                // the source before any state changes.
                if (id == R.id.file_chooser_check) {
                    // The tag holds the row position set in getView on every bind, so a recycled
                    // checkbox reports the row it currently shows.
                    int position = Integer.parseInt(view.getTag().toString());
                    // By the time onClick runs, the checkbox has already toggled itself, so its
                    // state is the new value to store.
                    boolean currentCheck = ((CheckBox) view).isChecked();
                    checkedStates.put(position, currentCheck);
                    if (currentCheck) {
                        selectedPositions.add(String.valueOf(position));
                    } else {
                        selectedPositions.remove(String.valueOf(position));
                    }
                    int checkCount = selectedPositions.size();
                    selectionListener.onCountChanged(checkCount, selectableCount);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Returns the live set rather than a copy, so callers see later changes, and any edits they
     * make also change the count reported to the listener.
     */
    public HashSet<String> getSelectedPositions() {
        return selectedPositions;
    }

    /**
     * Sets the listener of file number selection changed..
     *
     * @param listener the new listener of file selection.
     */
    public void setSelectionListener(OnFileSelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Sets the files.
     *
     * @param files the new file list
     */
    public void setFiles(ArrayList<FileInfo> files) {
        // Replaces the data and recomputes selectableCount from zero. Flags are reset for the new
        // indices. Keys left over from a longer previous list remain but are not used, because
        // getView asks only for positions below files.size(). This method does not call
        // notifyDataSetChanged, so the caller must refresh the list.
        this.files = files;
        this.selectableCount = 0;
        for (int i = 0; i < this.files.size(); i++) {
            if (!AppUtils.checkRingtoneRecord(context, ringtoneType,
                    this.files.get(i).getPath())) {
                this.selectableCount = this.selectableCount + 1;
            }
            checkedStates.put(i, false);
        }
        this.selectedPositions.clear();
    }

    /**
     * Clear selection.
     */
    public void clearSelection() {
        // Clears every flag and the set and redraws, but does not call the selection listener.
        for (int i = 0; i < files.size(); i++) {
            checkedStates.put(i, false);
        }
        this.selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Select all/Deselect the files.
     */
    public void toggleSelectAll() {
        // While busy is true, which lasts from a deselect-all until the handler's message arrives
        // 500 ms later, further taps are ignored.
        if (busy) return;
        // Equal counts mean every selectable entry is checked, so this tap deselects all. Example:
        // with selectableCount 3 and 3 checked, this branch clears them; with 1 checked, the else
        // branch checks all 3. With an empty list both counts are 0, so this branch runs.
        if (selectedPositions.size() == selectableCount) {
            busy = true;
            handler.sendEmptyMessageDelayed(1, 500);
            for (int i = 0; i < files.size(); i++) {
                checkedStates.put(i, false);
            }
            this.selectedPositions.clear();
            this.clearSelection();
        } else {
            // Each path is checked again with checkRingtoneRecord so that recorded files stay
            // unchecked; adding to the HashSet leaves positions that are already selected
            // unchanged.
            for (int i = 0; i < files.size(); i++) {
                if (!AppUtils.checkRingtoneRecord(context, ringtoneType,
                        files.get(i).getPath())) {
                    this.checkedStates.put(i, true);
                    this.selectedPositions.add(String.valueOf(i));
                }
            }
        }
        // The count is reported whichever branch ran, so the listener always sees the result of
        // the toggle.
        int checkCount = selectedPositions.size();
        selectionListener.onCountChanged(checkCount, selectableCount);
        notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return files.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return files.get(position);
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
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        FileInfo file = files.get(position);
        FileChooserHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.file_chooser_item, null);
            holder = new FileChooserHolder();

            // initialize widgets view.
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.file_chooser_img);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.file_chooser_name);
            holder.artistText = (TextView) convertView
                    .findViewById(R.id.file_chooser_artist);
            holder.durationText = (TextView) convertView
                    .findViewById(R.id.file_chooser_duration);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.file_chooser_check);
            convertView.setTag(holder);
        } else {
            holder = (FileChooserHolder) convertView
                    .getTag();
        }
        // Folders always show the folder icon and a checkbox and hide artist and duration; files
        // show a checkbox only when they are not recorded.
        if (file.isFolder()) {
            holder.icon.setImageResource(R.drawable.ic_list_folder);
            holder.icon.setVisibility(View.VISIBLE);
            holder.nameText.setText(file.getName());
            holder.artistText.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            if (AppUtils.checkRingtoneRecord(context, ringtoneType,
                    file.getPath())) {
                Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(
                        context, ringtoneType);
                // For a recorded file, the icon shows whether its URI matches the current system
                // default for ringtoneType; a null default is treated as not in use.
                if (defaultUri != null
                        && defaultUri.toString().equals(file.getUri())) {
                    holder.icon.setImageResource(R.drawable.ic_used);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_used_not);
                }
                holder.icon.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            holder.nameText.setText(file.getName());
            holder.artistText.setText(file.getArtist());
            holder.artistText.setVisibility(View.VISIBLE);
            long duration = file.getDuration();
            // A zero duration hides the text with INVISIBLE, which keeps its space in the layout,
            // unlike the GONE used for folders.
            if (duration != 0) {
                holder.durationText.setText(AppUtils.formatDuration(duration));
                holder.durationText.setVisibility(View.VISIBLE);
            } else {
                holder.durationText.setVisibility(View.INVISIBLE);
            }
        }
        // The tag, checked state and listener are reset on every bind because the checkbox may
        // come from a recycled row that showed an earlier position.
        holder.checkBox.setTag(position);
        boolean checked = checkedStates.get(position);
        holder.checkBox.setChecked(checked);
        bindCheckClick(holder.checkBox);
        return convertView;
    }

    /**
     * Listener of selected file count changed.
     */
    public interface OnFileSelectionListener {

        /**
         * Called when selected file count changed.
         *
         * @param count the count
         */
        void onCountChanged(int count, int total);
    }

    /**
     * The Class FileChooserHolder.
     */
    class FileChooserHolder {

        /**
         * The icon.
         */
        private ImageView icon;

        /**
         * The nameText file name text.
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
         * The check box.
         */
        private CheckBox checkBox;
    }
}
