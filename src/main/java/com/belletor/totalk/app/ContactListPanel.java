/*
 * Builds and drives the contact list tab of ChannelActivity. createView inflates the list and
 * attaches the click handler, setService supplies the InterpttService, and setupAdapter or
 * refreshList fill the rows. ContactAdapter.reload copies the service's data into one flat list,
 * ordered as current user, pending requests, online contacts, then offline contacts. getView
 * styles each row from that copy. A click toggles selection while the service is in selecting
 * mode, opens an accept or decline dialog for a pending request, or shows a detail dialog with
 * delete and select actions. Call createView and setService before the first refresh, because both
 * listView and service are read there.
 */
package com.belletor.totalk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.User;
import com.belletor.totalk.AppConstants;
import com.belletor.totalk.R;
import com.belletor.totalk.view.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ContactListPanel {
    /**
     * Null until setService is called. The click listener reads it, and ContactAdapter reads it
     * through ContactListPanel.this in reload and getView.
     */
    private InterpttService service;

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips findViewById on every
     * getView call.
     */
    static class ContactViewHolder {
        CircleImageView avatarView;
        ImageView busyView;
        TextView nickView;
        TextView applyView;
        ImageView audioSourceView;
        TextView idView;
        ImageView selectedView;
    }

    private ListView listView;
    private ChannelActivity activity;
    /**
     * Created by setupAdapter or lazily by refreshList. The click listener resolves positions
     * through it, so it must be the adapter the list shows.
     */
    private ContactAdapter adapter;
    /**
     * Holds the contact detail dialog that is currently shown, so its delete confirmation and
     * select button can dismiss it.
     */
    private AlertDialog dialog = null;

    public ContactListPanel(ChannelActivity activity) {
        this.activity = activity;
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        View contactView = inflater.inflate(R.layout.view_contact, container,
                false);
        listView = contactView.findViewById(R.id.lv_contacts);
        listView.setOnItemClickListener(itemClickListener);
        return contactView;
    }

    /**
     * Always builds a new adapter bound to whatever service is set now, replacing any earlier one,
     * then loads it. An adapter created while service is null stays empty, because its service
     * field is final.
     */
    public void setupAdapter() {
        adapter = new ContactAdapter(service);
        listView.setAdapter(adapter);
        refreshList();
    }

    /**
     * Does nothing before createView has set listView.
     */
    public void setAdapter(ListAdapter adapter) {
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public void setService(InterpttService service) {
        this.service = service;
    }

    /**
     * Reuses an existing adapter, so a service set after that adapter was created is not picked
     * up. Needs createView to have run, because listView is dereferenced when no adapter exists
     * yet.
     */
    public void refreshList() {
        if (adapter == null) {
            adapter = new ContactAdapter(service);
            listView.setAdapter(adapter);
        }
        // Rebuilds the copy first; notifyDataSetChanged then makes the ListView query getCount and
        // getView again against it.
        adapter.reload();
        adapter.notifyDataSetChanged();
    }

    /**
     * The contacts list changes only in reload, so row positions stay stable between reloads.
     */
    class ContactAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Contact> contacts;
        private final InterpttService service;

        public ContactAdapter(InterpttService service) {
            this.service = service;
            this.contacts = new ArrayList<>();
            this.inflater = activity.getLayoutInflater();
        }

        /**
         * Get the specific contact by index.
         */
        public Contact getContact(int position) {
            // Throws IndexOutOfBoundsException for a position outside the list built by the last
            // reload.
            return contacts.get(position);
        }

        /**
         * Get the newest contact list and put them in the list.
         */
        public void reload() {
            // Clears first, so a null service gives an empty list rather than stale rows.
            contacts.clear();
            if (service != null) {
                // Current user
                User currentUser = ContactListPanel.this.service.getCurrentUser();
                if (currentUser != null) {
                    // The current user always comes first, as a fresh Contact whose selection
                    // argument is forced to false, so that row never shows the selected mark.
                    contacts.add(new Contact(false, true, currentUser.iId,
                            currentUser.name, currentUser.nick,
                            currentUser.avatar, false, currentUser.audioSource,
                            currentUser.busyState));
                }
                // Pending
                Map<Integer, Contact> pendingList = service
                        .getPendingContacts();
                if (pendingList != null) {
                    Iterator<Contact> iter = pendingList.values().iterator();
                    while (iter.hasNext()) {
                        Contact value = iter.next();
                        // Each pending entry is copied with both leading flags set to true and
                        // selection set to false. getView and the click handler read the pending
                        // flag to tint the row orange and to offer accept or decline.
                        Contact newPending = new Contact(true, true,
                                value.iId, value.name, value.nick,
                                value.avatar, false, value.audioSource,
                                value.busyState);
                        contacts.add(newPending);
                    }
                }
                // Online
                Map<Integer, Contact> allList = service.getContacts();
                if (allList != null) {
                    // Within each group, the map's iteration order decides the row order. Two
                    // passes over the same values keep every online contact ahead of every offline
                    // one.
                    Iterator<Contact> iter = allList.values().iterator();
                    while (iter.hasNext()) {
                        Contact value = iter.next();
                        if (value.online) {
                            Contact newOnline = new Contact(false, value.online,
                                    value.iId, value.name, value.nick,
                                    value.avatar, value.selected,
                                    value.audioSource, value.busyState);
                            contacts.add(newOnline);
                        }
                    }
                    // Offline
                    iter = allList.values().iterator();
                    while (iter.hasNext()) {
                        Contact value = iter.next();
                        if (!value.online) {
                            // Offline copies pass 0 for audio source and busy state, so getView
                            // hides the busy icon and sets level 0, whatever the service last
                            // reported.
                            Contact newOffline = new Contact(false,
                                    value.online, value.iId, value.name,
                                    value.nick, value.avatar, value.selected,
                                    0, 0);
                            contacts.add(newOffline);
                        }
                    }
                }
            }

        }

        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, not contact ids, so the same id can refer to a different
            // contact after a reload.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ContactViewHolder holder;
            // A null convertView means no recycled row is available. The new row is inflated
            // without a parent, and its holder is stored as the tag that the else branch reads
            // back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_contact, null);
                holder = new ContactViewHolder();
                holder.avatarView = convertView
                        .findViewById(R.id.civ_contact_avatar);
                holder.busyView = convertView
                        .findViewById(R.id.iv_contact_busy);
                holder.nickView = convertView
                        .findViewById(R.id.tv_contact_nick);
                holder.applyView = convertView
                        .findViewById(R.id.tv_contact_apply);
                holder.audioSourceView = convertView
                        .findViewById(R.id.iv_contact_audio_source);
                holder.idView = convertView.findViewById(R.id.tv_contact_id);
                holder.selectedView = convertView
                        .findViewById(R.id.iv_contact_selected);

                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }
            Contact contact = contacts.get(position);
            // Both branches set visibility and background, because a recycled row keeps whatever
            // the previous contact left on it.
            if (contact.pending) {
                holder.applyView.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(ContextCompat
                        .getColor(activity, R.color.holo_orange_light));
            } else {
                holder.applyView.setVisibility(View.GONE);
                convertView.setBackgroundColor(ContextCompat
                        .getColor(activity, R.color.white));
            }

            if (contact.avatar == null) {
                holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
            } else {
                // Avatar bytes are decoded on every bind, on the UI thread. If decoding fails, the
                // bitmap is null and the avatar view is cleared.
                Bitmap bitmap = BitmapFactory.decodeByteArray(contact.avatar, 0,
                        contact.avatar.length);
                holder.avatarView.setImageBitmap(bitmap);
            }
            // Any nonzero busy state shows the icon. INVISIBLE keeps the icon's space, so the row
            // layout does not shift.
            if (contact.busyState == 0) {
                holder.busyView.setVisibility(View.INVISIBLE);
            } else {
                holder.busyView.setVisibility(View.VISIBLE);
            }
            holder.nickView.setText(contact.nick);
            // The nick is gray for offline contacts, primaryColor for the online current user
            // (matched by iId), and textColor for everyone else.
            if (!contact.online) {
                holder.nickView.setTextColor(ContextCompat.getColor(activity,
                        R.color.gray_b0));
            } else {
                if (ContactListPanel.this.service.getCurrentUser() != null
                        && contact.iId == ContactListPanel.this.service.getCurrentUser().iId) {
                    holder.nickView.setTextColor(AppConstants.primaryColor);
                } else {
                    holder.nickView.setTextColor(AppConstants.textColor);
                }
            }
            // The raw audio source number is used directly as the drawable level, so offline rows
            // always get level 0.
            holder.audioSourceView.setImageLevel(contact.audioSource);
            holder.idView.setText(String.valueOf(contact.iId));
            holder.selectedView.setVisibility(contact.selected ? View.VISIBLE
                    : View.INVISIBLE);

            return convertView;
        }
    };

    /**
     * Listener on list items for selecting contacts, answering contact requests and showing details.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                final int position, long id) {
            final Contact contact = adapter.getContact(position);
            // Nothing happens without a service and a current user, because every branch below
            // compares against the current user's iId.
            if (contact != null && service != null && service.getCurrentUser() != null) {
                // In selecting mode a tap only toggles selection, and only for online, non-pending
                // contacts other than the current user. Taps on other rows do nothing.
                if (service.isSelectingContact()) {
                    if (!contact.pending
                            && contact.iId != service.getCurrentUser().iId
                            && contact.online) {
                        // Select contact.
                        service.selectContact(contact, !contact.selected);
                    }
                } else {
                    if (contact.pending) {
                        // The message joins the nick and the string resource directly, so any
                        // separator must come from the resource. Accept and decline both answer
                        // through applyContact and then remove the entry from the service's
                        // pending map. The list is not reloaded here.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.notif)
                                .setMessage(
                                        contact.nick
                                                + activity.getString(R.string.add_you_as_contact))
                                .setPositiveButton(R.string.accept,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                service.applyContact(true,
                                                        contact.iId);
                                                service.deletePendingContact(contact.iId);
                                            }
                                        })
                                .setNegativeButton(R.string.decline,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                service.applyContact(false,
                                                        contact.iId);
                                                service.deletePendingContact(contact.iId);
                                            }

                                        })
                                .show();
                    } else {
                        // Every non-pending contact, including the current user's own row, gets a
                        // detail dialog built from contact_detail.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        View contactDetailView = LayoutInflater
                                .from(activity)
                                .inflate(R.layout.contact_detail, null);
                        builder.setTitle(contact.nick);
                        builder.setView(contactDetailView);

                        ImageView avatarView = contactDetailView
                                .findViewById(R.id.iv_contact_detail_avatar);
                        TextView nameView = contactDetailView
                                .findViewById(R.id.tv_contact_detail_name);
                        TextView idView = contactDetailView
                                .findViewById(R.id.tv_contact_detail_id);
                        TextView onlineView = contactDetailView
                                .findViewById(R.id.tv_contact_detail_online);
                        ImageView deleteView = contactDetailView
                                .findViewById(R.id.iv_contact_detail_delete_contact);
                        Button selectBtn = contactDetailView
                                .findViewById(R.id.btn_contact_detail_select);

                        if (contact.avatar == null) {
                            avatarView.setImageResource(R.drawable.ic_default_avatar);
                        } else {
                            Bitmap avatarBitmap = BitmapFactory.decodeByteArray(contact.avatar, 0,
                                    contact.avatar.length);
                            avatarView.setImageBitmap(avatarBitmap);
                        }
                        // Falls back to the nick when no name is known.
                        if (contact.name != null) {
                            nameView.setText(contact.name);
                        } else {
                            nameView.setText(contact.nick);
                        }
                        idView.setText(String.valueOf(contact.iId));
                        // Only the offline branch sets a text color; online text keeps the
                        // layout's color.
                        if (contact.online) {
                            onlineView.setText(activity.getString(R.string.connected));
                        } else {
                            onlineView.setText(activity.getString(R.string.disconnected));
                            onlineView.setTextColor(ContextCompat.getColor(activity, R.color.gray_b0));
                        }

                        // The current user's own row hides the delete icon, but the listener below
                        // is still attached.
                        if (contact.iId == service.getCurrentUser().iId) {
                            deleteView.setVisibility(View.INVISIBLE);
                        }
                        deleteView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(activity)
                                        .setTitle(
                                                activity.getString(R.string.notif))
                                        .setMessage(
                                                activity.getString(R.string.confirm_delete_contact))
                                        .setPositiveButton(
                                                activity.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface,
                                                                        int i) {
                                                        // Deleting uses the same applyContact(false, ...)
                                                        // call that declines a request, then closes the
                                                        // detail dialog through the dialog field. The
                                                        // confirmation dialog closes itself when a button is
                                                        // clicked.
                                                        service.applyContact(false, contact.iId);
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .setNegativeButton(
                                                activity.getString(R.string.cancel), null)
                                        .show();
                            }
                        });

                        // The select button is active only for the contacts that the
                        // selecting-mode branch accepts; for all others it is disabled.
                        if (service != null && service.getCurrentUser() != null
                                && !contact.pending && contact.iId != service.getCurrentUser().iId && contact.online) {
                            selectBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Checked again at click time. While the service is already in
                                    // selecting mode the button does nothing. Otherwise it selects
                                    // the contact with true rather than toggling, then closes the
                                    // details.
                                    if (!service.isSelectingContact()) {
                                        // Select contact.
                                        if (service != null
                                                && service.getCurrentUser() != null
                                                && !contact.pending
                                                && contact.iId != service.getCurrentUser().iId && contact.online) {
                                            service.selectContact(contact, true);
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            });
                        } else {
                            selectBtn.setEnabled(false);
                        }
                        // Assigned after every listener is attached. Those handlers read dialog
                        // only when clicked, and by then it refers to this dialog.
                        dialog = builder.show();
                    }
                }
            }
        }
    };
}
