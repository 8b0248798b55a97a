/*
 * Lets the user search channels by a keyword and join one of the results. onCreate binds to
 * InterpttService without starting it, and once the connection arrives it registers
 * serviceObserver. A tap on the search button clears the list and calls searchChannel. The service
 * then reports matches one at a time through onChannelSearched, which appends each to the adapter
 * or shows the no-result text. Tapping a row shows a toast if the channel is already joined, asks
 * for a password, or joins right away, and join finishes the activity. onDestroy removes the
 * observer and unbinds.
 */
package com.belletor.totalk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.totalk.R;
import com.belletor.totalk.utils.AppUtils;

import java.util.ArrayList;

/**
 * Searches channels by a keyword through the bound InterpttService and joins the one the user
 * taps, asking for its password when it has one.
 */
public class SearchChannel extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Intent serviceIntent = null;
    /**
     * Null until onServiceConnected and again after a disconnect; onClick and join do nothing
     * while it is null.
     */
    private InterpttService interpttService;
    private ServiceConnection serviceConnection;
    /**
     * Holds bindService's return value; onDestroy calls unbindService only when this is true.
     */
    private boolean bound = false;

    private EditText keywordInput;
    private TextView noResultView;
    private ListView listView;
    /**
     * Filled only by onChannelSearched and emptied at the start of each search.
     */
    private ChannelAdapter adapter;

    /**
     * One search result, as the server reports it.
     */
    static class SearchedChannel {
        /**
         * The id passed to joinChannel, also shown in the row's info line.
         */
        int id;
        String name;
        /**
         * A joined channel is refused on tap and its row shows the joined mark.
         */
        boolean joined;
        /**
         * Makes a tap ask for a password first and shows the lock icon on the row.
         */
        boolean needPwd;
        int onlineUsers;
        int memberCount;
    }

    /**
     * Keeps a row's child views in the row's tag, so getView looks them up once per inflated row.
     */
    static class ViewHolder {
        TextView nameView;
        TextView infoView;
        ImageView lockView;
        TextView joinedView;
    }

    /**
     * Registered in onServiceConnected and unregistered in onDestroy; its callback writes to the
     * adapter and views directly.
     */
    private BaseServiceObserver serviceObserver = new BaseServiceObserver() {
        /**
         * The server answers one channel at a time; a negative id means nothing was found.
         */
        @Override
        public void onChannelSearched(int channelId, String name, boolean joined, boolean needPwd,
                                      int onlineUsers, int memberCount) {
            if (channelId < 0) {
                // The no-result text appears only if no channel came before the end marker; a
                // search matching two channels gives two adds and then the marker, and the text
                // stays hidden.
                if (adapter.getCount() == 0) {
                    noResultView.setVisibility(View.VISIBLE);
                }
                return;
            }

            SearchedChannel channel = new SearchedChannel();
            channel.id = channelId;
            channel.name = name;
            channel.joined = joined;
            channel.needPwd = needPwd;
            channel.onlineUsers = onlineUsers;
            channel.memberCount = memberCount;
            adapter.add(channel);
            // Any result hides the text that an earlier end marker may have shown.
            noResultView.setVisibility(View.GONE);
        }
    };

    /**
     * Must run before bindService in onCreate, which is handed the connection built here.
     */
    private void createServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                InterpttService.LocalBinder localBinder = (InterpttService.LocalBinder) service;
                interpttService = localBinder.getService();
                // The observer is registered only here, so no results can arrive before the
                // service is connected.
                interpttService.registerObserver(serviceObserver);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later clicks and joins see null and do nothing.
                interpttService = null;
                serviceConnection = null;
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search_channel_leave:
                finish();
                break;
            case R.id.ib_search_channel:
                // Trimmed, so a keyword of only spaces counts as empty and gets the toast.
                String keyword = keywordInput.getText().toString().trim();
                if (keyword.length() == 0) {
                    AppUtils.showToast(this, R.string.search_keyword_needed);
                    break;
                }
                // Before the service connects, the tap is ignored without any message.
                if (interpttService == null) {
                    break;
                }
                // Clearing before the request keeps the earlier results out of the new list; the
                // no-result text stays hidden until an end marker arrives with no results.
                adapter.clear();
                noResultView.setVisibility(View.GONE);
                interpttService.searchChannel(keyword);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's list directly, since getItemId is the position too.
        final SearchedChannel channel = adapter.getItemAt(position);
        if (channel.joined) {
            AppUtils.showToast(this, R.string.already_joined);
            return;
        }

        // The password is read only when OK is pressed; Cancel leaves this screen open and joins
        // nothing.
        if (channel.needPwd) {
            final EditText pwdInput = new EditText(this);
            pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pwdInput.setHint(R.string.channel_pwd_hint);
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.join_channel_named, channel.name))
                    .setView(pwdInput)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            join(channel, pwdInput.getText().toString());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            // Channels without a password are joined with a null password.
            join(channel, null);
        }
    }

    /**
     * The channel screen below shows the joined channel, or the service's refusal.
     */
    private void join(SearchedChannel channel, String pwd) {
        // Without the service nothing happens and the screen stays open; otherwise it closes right
        // after the request, without waiting for the server's answer.
        if (interpttService != null) {
            interpttService.joinChannel(channel.id, pwd);
            finish();
        }
    }

    /**
     * Keeps results in arrival order; add and clear call notifyDataSetChanged so the list redraws.
     */
    class ChannelAdapter extends BaseAdapter {
        private final ArrayList<SearchedChannel> items = new ArrayList<SearchedChannel>();
        /**
         * Taken from the activity when the adapter is built in onCreate.
         */
        private final LayoutInflater inflater = getLayoutInflater();

        SearchedChannel getItemAt(int position) {
            return items.get(position);
        }

        void add(SearchedChannel channel) {
            items.add(channel);
            notifyDataSetChanged();
        }

        void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are reused once the list is cleared.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag; a new row is inflated with
            // attach false because the ListView adds it itself.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_searched_channel, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_searched_channel_name);
                holder.infoView = (TextView) convertView.findViewById(R.id.tv_searched_channel_info);
                holder.lockView = (ImageView) convertView.findViewById(R.id.iv_searched_channel_lock);
                holder.joinedView = (TextView) convertView.findViewById(R.id.tv_searched_channel_joined);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SearchedChannel channel = items.get(position);
            holder.nameView.setText(channel.name);
            // The format string receives the id, the online count and the member count, in that
            // order.
            holder.infoView.setText(getString(R.string.searched_channel_info,
                    channel.id, channel.onlineUsers, channel.memberCount));
            // INVISIBLE keeps the lock's space in every row, while GONE removes the joined mark's
            // space.
            holder.lockView.setVisibility(channel.needPwd ? View.VISIBLE : View.INVISIBLE);
            holder.joinedView.setVisibility(channel.joined ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_channel);

        serviceIntent = new Intent(this, InterpttService.class);
        createServiceConnection();
        // Flags 0: the channel screen has already started the service.
        bound = bindService(serviceIntent, serviceConnection, 0);

        ImageView leaveButton = (ImageView) findViewById(R.id.iv_search_channel_leave);
        leaveButton.setOnClickListener(this);
        keywordInput = (EditText) findViewById(R.id.et_search_channel);
        ImageButton searchButton = (ImageButton) findViewById(R.id.ib_search_channel);
        searchButton.setOnClickListener(this);
        noResultView = (TextView) findViewById(R.id.tv_search_channel_none);
        listView = (ListView) findViewById(R.id.lv_searched_channels);
        listView.setOnItemClickListener(this);
        // onServiceConnected runs on the main thread after onCreate returns, so the adapter exists
        // before the observer can add to it.
        adapter = new ChannelAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // The observer is removed before unbinding.
        if (interpttService != null) {
            interpttService.unregisterObserver(serviceObserver);
            if (serviceConnection != null) {
                if (bound) {
                    unbindService(serviceConnection);
                }
                serviceConnection = null;
            }
            interpttService = null;
        }

        super.onDestroy();
    }
}
