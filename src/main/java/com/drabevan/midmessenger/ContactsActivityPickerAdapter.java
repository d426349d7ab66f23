/*
 * Builds each picker row from ContactsActivityPicker's static lists at the row's position and
 * keeps GroupChat's selection in step with the row checkboxes. The backing Integer list only sets
 * the row count, while names, numbers and avatars are read by index. Ticking a box appends the row
 * position to GroupChat.checkUser and its number to GroupChat.checkUserPhone, unticking removes
 * both, and C.groupMax caps how many can be ticked.
 */
package com.drabevan.midmessenger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.drabevan.midmessenger.ui.RoundedImageView;
import com.drabevan.midmessenger.util.ImageStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;

public class ContactsActivityPickerAdapter extends ArrayAdapter<Integer> {

    private final Context context;
    private final ArrayList<Integer> recordsArr;
    private final int rowResourceId;
    private final int highlightOffset = 15;
    private onRemoveFromCartListener onRemoveFromCartListener = null;


    public ContactsActivityPickerAdapter(Context context, int textViewResourceId, ArrayList<Integer> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.recordsArr = objects;
        this.rowResourceId = textViewResourceId;
    }

    /**
     * Callback taking two positions, reached through removeFromCart when a listener is set.
     */
    public interface onRemoveFromCartListener extends EventListener {
        void removeFromCart(Integer pos, Integer myPos);
    }

    public void setRemoveFromCartListener(onRemoveFromCartListener l) {
        onRemoveFromCartListener = l;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View _rowView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and _rowView is never reused, hence the suppressed
        // ViewHolder warning.
        View rowView = inflater.inflate(rowResourceId, parent, false);
        TextView name = (TextView) rowView.findViewById(R.id.name);
        TextView name_sub = (TextView) rowView.findViewById(R.id.name_sub);
        CheckBox chklist = (CheckBox) rowView.findViewById(R.id.chklist);
        RoundedImageView chatAvatar = (RoundedImageView) rowView
                .findViewById(R.id.avatar);
        name.setText(ContactsActivityPicker.recordsName.get(position));
        name_sub.setText("+" + ContactsActivityPicker.recordsNumber.get(position));
        // The tick is derived from checkUserPhone by number, so a row scrolled back into view
        // shows its earlier selection.
        if (GroupChat.checkUserPhone.indexOf(ContactsActivityPicker.recordsNumber.get(position)) != -1) {
            chklist.setChecked(true);
        }

        // The position is stored on the box so the click handler can find its row; it is read back
        // through toString and parsed.
        chklist.setTag(position);

        chklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int row = Integer.valueOf(v.getTag().toString());
                // isChecked already holds the new state inside onClick, so false means the user
                // just unticked the box.
                if (!((CheckBox) v).isChecked()) {
                    // checkUser holds Integer positions; indexOf(row) on an int boxes it, so remove
                    // takes the index found rather than removing element row itself.
                    GroupChat.checkUser.remove(GroupChat.checkUser.indexOf(row));
                    GroupChat.checkUserPhone.remove(ContactsActivityPicker.recordsNumber.get(row));
                } else {
                    // At the limit the tick is reverted instead of stored; e.g. with a limit of 10
                    // and ten rows selected, an eleventh tick shows the grlimit message and
                    // unticks.
                    if (GroupChat.checkUser.size() >= C.groupMax)
                    {
                        Toast.makeText(context, context.getResources().getString (R.string.grlimit), Toast.LENGTH_LONG).show();
                        // findViewById on a view matches the view itself when its id fits, so this
                        // is the clicked box.
                        CheckBox c = (CheckBox) v.findViewById(R.id.chklist);
                        c.setChecked(false);
                    }
                    else
                    {
                            // Position and number are appended together so checkUser and
                            // checkUserPhone stay the same length.
                            GroupChat.checkUser.add(row);
                            GroupChat.checkUserPhone.add(ContactsActivityPicker.recordsNumber.get(row));
                    }
                }
            }
        });

        // The avatar is set only when ImageStorage has an image for this number; otherwise the
        // layout's default stays.
        if (ImageStorage.checkifImageExists(String.valueOf(ContactsActivityPicker.recordsNumber.get(position)))) {
            File imgFile = ImageStorage.getImage(String.valueOf(ContactsActivityPicker.recordsNumber.get(position)));
            String imgPath = imgFile.getAbsolutePath();
            if (imgPath != null) {
                Bitmap b = BitmapFactory.decodeFile(imgPath);
                chatAvatar.setImageBitmap(b);
            }
        }
        return rowView;
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void removeFromCart(Integer pos, Integer myPos) {
        if (onRemoveFromCartListener != null)
            onRemoveFromCartListener.removeFromCart(pos, myPos);
    }
}
