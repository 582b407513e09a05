/*
 * Displays a list of selectable statuses, each row showing a title, a subtitle and an icon, with
 * inactive statuses greyed out. The nested Status class holds the row data. The adapter reads
 * those fields directly and reports each row's id from Status.id rather than from the position.
 */
package com.ralvatia.zymo.calendar.user.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatia.zymo.R;

import java.util.List;

public class StatusAdapter extends BaseAdapter {
    List<Status> mStatusList;
    LayoutInflater mInflater;

    public StatusAdapter(Context context, List<Status> statusList) {
        mStatusList = statusList;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mStatusList.size();
    }

    @Override
    public Object getItem(int i) {
        return mStatusList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the status's own id, so list click callbacks receive that id, not the row index.
        return mStatusList.get(i).id;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        LinearLayout statusLayout;
        // Every row uses the same layout, so any recycled view can be refilled without checking
        // its type.
        if (convertView==null) {
            convertView = mInflater.inflate(R.layout.status_item, parent,
                    false);
        }
        statusLayout = (LinearLayout) convertView;

        TextView statusText = (TextView) statusLayout
                .findViewById(android.R.id.title);
        TextView stateText = (TextView) statusLayout
                .findViewById(android.R.id.summary);
        Status status = mStatusList.get(i);
        statusText.setText(status.getText());
        stateText.setText(status.getSubtext());
        // Opaque black for active statuses and opaque grey for inactive ones. The subtitle colour
        // is left as the layout sets it.
        int txtColor = status.active ? 0xFF000000 : 0xFF888888;
        statusText.setTextColor(txtColor);

        ImageView icon = (ImageView) statusLayout
                .findViewById(android.R.id.icon);
        icon.setImageResource(status.getIconId());
        return statusLayout;
    }

    /**
     * Plain row holder. text and active can change after creation, while subtext, icon and id are
     * fixed by the constructor.
     */
    public static class Status {
        String text;
        String subtext;
        boolean active;
        int iconId;
        int id;

        public Status(String text, String subtext, boolean active, int icon, int id) {
            this.text = text;
            this.subtext = subtext;
            this.active = active;
            this.iconId = icon;
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public String getSubtext() {
            return subtext;
        }

        public void setText(String text) {
            this.text = text;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public int getIconId() {
            return iconId;
        }
    }

    public boolean isActive(int i) {
        return mStatusList.get(i).active;
    }
}
