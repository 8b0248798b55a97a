/*
 * Shows the user's contacts as a selectable list and sends a channel invitation to each selected
 * contact. onCreate reads the channel id from the launching intent and binds to the already
 * running InterpttService without starting it. The list stays empty until the connection callback
 * fills the adapter from the service's contact map. Tapping a row toggles that contact's selected
 * flag, and the invite button walks the adapter's items, calling inviteMember for each selected
 * one. The service reference is shared by the connection callback, the click handler and the
 * adapter's loader, and it is cleared on disconnect and in onDestroy.
 */
package com.belletor.totalk.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.totalk.R;
import com.belletor.totalk.utils.AppUtils;

import java.util.ArrayList;
import java.util.Map;

public class InviteFriends extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Intent serviceIntent = null;
    /**
     * Null until onServiceConnected, and null again after a disconnect or onDestroy; onClick
     * checks it, and loadContacts runs only right after it is set.
     */
    private InterpttService interpttService;
    private ServiceConnection serviceConnection;
    /**
     * Channel that every invitation goes to, read from the "ChanId" extra in onCreate.
     */
    private int chanId = 0;
    /**
     * Result of bindService; onDestroy unbinds only when this is true, because unbinding a
     * connection that was never registered throws.
     */
    private boolean bound = false;

    private ImageView leaveButton;
    private Button cancelButton;
    private Button inviteButton;
    private ListView listView;
    private ContactAdapter adapter;

    /**
     * Builds the callback object only; nothing connects until onCreate passes this connection to
     * bindService.
     */
    private void createServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to the service's LocalBinder, which works only when the
                // service runs in this same process.
                InterpttService.LocalBinder localBinder = (InterpttService.LocalBinder)service;
                interpttService = localBinder.getService();
                // Contacts load only after the service connects. Until then the list is empty.
                // loadContacts replaces the current items, so a reconnect lists each contact once.
                adapter.loadContacts();
                // Makes the ListView call getCount and getView again, so the freshly loaded rows
                // appear.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding stays; onServiceConnected follows when the service runs again.
                interpttService = null;
            }
        };
    }


    @Override
    public void onClick(View v) {
        // All three controls share this listener, registered in onCreate, so the clicked view's id
        // picks the action.
        switch(v.getId()) {
            case R.id.iv_invite_leave:
                finish();
                break;
            case R.id.btn_cancel_invite:
                adapter.clearSelection();
                finish();
                break;
            case R.id.btn_invite:
                if (interpttService == null) {
                    break; // not connected: nothing can be sent
                }
                // This is the adapter's own list, not a copy, so the loop sees the flags that
                // onItemClick set.
                ArrayList<ContactItem> items = adapter.getItems();
                for (ContactItem item : items) {
                    if (item.selected) {
                        // One call per selected contact, all for the same chanId; the activity
                        // stays open and the selections remain afterwards.
                        interpttService.inviteMember(chanId, item.userId);
                    }
                }
                if (items != null && items.size() > 0) {
                    AppUtils.showToast(this, R.string.invitation_sent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * One row's data: the contact's numeric id and nickname, its avatar as encoded image bytes or
     * null, and whether the user has ticked it.
     */
    public class ContactItem {
        int userId;
        String nickname;
        byte[] avatar;
        boolean selected;

        public ContactItem(int userId, String nickname, byte[] avatar, boolean selected) {
            this.userId = userId;
            this.nickname = nickname;
            this.avatar = avatar;
            this.selected = selected;
        }
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        ImageView avatarImage;
        ImageView selectedIcon;
        TextView nickText;
        TextView idText;
    }

    /**
     * Backs the ListView with an in-memory list of ContactItem that loadContacts refills; list
     * indexes are the row positions.
     */
    class ContactAdapter extends BaseAdapter {

        private ArrayList<ContactItem> items;
        private LayoutInflater inflater;
        private final InterpttService service;

        public ContactAdapter(InterpttService service) {
            this.service = service;
            items = new ArrayList<ContactItem>();
            inflater = getLayoutInflater();
        }

        public ContactItem getItemAt(int position) {
            return items.get(position);
        }

        /**
         * Resets every flag and redraws, so every tick icon turns invisible.
         */
        public void clearSelection() {
            for (ContactItem item : items) {
                item.selected = false;
            }
            notifyDataSetChanged();
        }

        public ArrayList<ContactItem> getItems() {
            return items;
        }

        // Online contacts are listed first, then offline ones
        public void loadContacts() {
            // Clearing first makes each call replace the list rather than append to it.
            items.clear();
            Map<Integer, Contact> contactMaps = interpttService.getContacts();
            if (contactMaps != null) {
                // The map's values are walked twice. For example, if they come as A online, B
                // offline, C online, the list becomes A, C, B, keeping the map's order within each
                // group. A null map leaves the list empty.
                for (Contact contact : contactMaps.values()) {
                    if (contact.online) {
                        ContactItem item = new ContactItem(contact.iId, contact.nick, contact.avatar, false);
                        items.add(item);
                    }
                }
                for (Contact contact : contactMaps.values()) {
                    if (!contact.online) {
                        ContactItem item = new ContactItem(contact.iId, contact.nick, contact.avatar, false);
                        items.add(item);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id is not tied to a contact and changes when
            // loadContacts reorders the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view  = convertView;
            ViewHolder holder;
            // A null convertView means there is no row to recycle, so one is inflated and its
            // views are cached; otherwise the holder stored in its tag is reused.
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_invite_friend, null);
                holder = new ViewHolder();
                holder.avatarImage = (ImageView)view.findViewById(R.id.civ_invite_avatar);
                holder.nickText = (TextView)view.findViewById(R.id.tv_invite_nick);
                holder.idText = (TextView)view.findViewById(R.id.tv_invite_id);
                holder.selectedIcon = (ImageView)view.findViewById(R.id.iv_invite_selected);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            ContactItem item = items.get(position);
            if (item.avatar == null) {
                holder.avatarImage.setImageResource(R.drawable.ic_default_avatar);
            } else {
                // The bytes are decoded again on every bind; if they are not a readable image,
                // decodeByteArray returns null and the view shows no image.
                holder.avatarImage.setImageBitmap(BitmapFactory.decodeByteArray(item.avatar, 0, item.avatar.length));
            }
            holder.nickText.setText(item.nickname);
            holder.idText.setText(String.valueOf(item.userId));
            // INVISIBLE rather than GONE keeps the icon's space, so the row's layout does not
            // shift when it is ticked.
            holder.selectedIcon.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        // Reads the target channel from the launching intent's "ChanId" int extra.
        chanId = getIntent().getExtras().getInt("ChanId");
        serviceIntent = new Intent(this, InterpttService.class);
        createServiceConnection();
        // Flag 0 omits BIND_AUTO_CREATE, so this connects only to a service already started
        // elsewhere. The callback comes later on the main thread, after the adapter created below
        // exists.
        bound = bindService(serviceIntent, serviceConnection, 0);

        leaveButton = (ImageView)findViewById(R.id.iv_invite_leave);
        leaveButton.setOnClickListener(this);
        inviteButton = (Button) findViewById(R.id.btn_invite);
        inviteButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.btn_cancel_invite);
        cancelButton.setOnClickListener(this);
        listView = (ListView)findViewById(R.id.lv_invite_friends);
        listView.setOnItemClickListener(this);
        adapter = new ContactAdapter(interpttService);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Unbinds whenever bindService returned true, connected or not.
        if (bound) {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
            }
            interpttService = null;
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The toggle lives only in the item; a later loadContacts replaces every item with an
        // unticked one.
        ContactItem item = adapter.getItemAt(position);
        if (item != null) {
            item.selected = !item.selected;
            adapter.notifyDataSetChanged();
        }
    }
}
