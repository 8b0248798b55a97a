/*
 * Builds and drives the channel list inside ChannelActivity. createView inflates the layout and
 * wires its buttons, and setService hands in the bound service. setupAdapter or refreshList then
 * creates ChannelAdapter, which copies the channels and their sorted users from the service on
 * every reload. Every change event rebuilds the whole list, and a tapped channel row goes to
 * channelSelectListener. Each channel's option icon opens a dialog whose entries are string
 * resource ids, and onChannelOption switches on the chosen id. createView must run before
 * setupAdapter or refreshList, because both use listView.
 */
package com.belletor.totalk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.InterpttService.ConnState;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.ChannelInvitation;
import com.belletor.pttlib.service.model.User;
import com.belletor.totalk.AppConstants;
import com.belletor.totalk.R;
import com.belletor.totalk.chat.ui.RecyclerViewChatActivity;
import com.belletor.totalk.utils.AppUtils;
import com.belletor.totalk.view.CircleImageView;
import com.belletor.totalk.view.GroupedListAdapter;
import com.yzq.zxinglibrary.encode.CodeCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The channel screen of ChannelActivity: every channel with its users below it. Tapping a
 * channel enters it; its option icon offers chat, inviting friends, the channel's QR code,
 * listening, and renaming, a new password and deleting (creator) or quitting (others).
 */
public class ChannelListAdapter {
    /**
     * Told which channel the user tapped. ChannelActivity detaches it with null while
     * disconnected; setupAdapter attaches the one that enters the channel again.
     */
    public interface OnChannelSelectListener {
        /**
         * Only Channel rows reach this; taps on user rows are filtered out in itemClickListener.
         */
        void onChannelSelected(Channel channel);
    }

    /**
     * Cached child views of one channel row, stored as the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    static class ChannelViewHolder {
        ImageView expandView;
        TextView nameView;
        TextView idView;
        TextView countView;
        TextView talkerView;
        ImageView listenView;
        ImageView optionView;
    }

    /**
     * Cached child views of one user row, reused in the same way as ChannelViewHolder.
     */
    static class UserViewHolder {
        CircleImageView avatarView;
        TextView nickView;
        ImageView talkingView;
        ImageView busyView;
        ImageView audioSourceView;
    }

    /**
     * Null until setService; every action checks it, so before binding the list stays empty and
     * the buttons mostly do nothing.
     */
    private InterpttService service;
    private ChannelActivity activity;
    private ListView listView;
    private ChannelAdapter adapter;
    /**
     * While this is null, tapping a channel row does nothing.
     */
    private OnChannelSelectListener channelSelectListener;
    /**
     * The open invitation dialog, or null; showNewInvitation uses it to keep at most one
     * invitation on screen.
     */
    private AlertDialog invitationDialog = null;

    /**
     * The default tap action enters the tapped channel only while connected and only if it is not
     * already the current channel, so tapping the current channel sends nothing.
     */
    private final OnChannelSelectListener enterChannelListener = new OnChannelSelectListener() {
        @Override
        public void onChannelSelected(Channel channel) {
            if (service != null && service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
                Channel current = service.getCurrentChannel();
                if (current == null || current.id != channel.id) {
                    service.enterChannel(channel.id);
                }
            }
        }
    };

    /**
     * Only stores the activity; the views do not exist until createView runs.
     */
    public ChannelListAdapter(ChannelActivity activity) {
        this.activity = activity;
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        View channelView = inflater.inflate(R.layout.view_channel, container, false);
        listView = (ListView) channelView.findViewById(R.id.lv_channels);
        // The ListView shows ll_channel_empty in place of the rows while the adapter has none.
        listView.setEmptyView(channelView.findViewById(R.id.ll_channel_empty));
        listView.setOnItemClickListener(itemClickListener);

        Button createButton = (Button) channelView.findViewById(R.id.btn_channel_create);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating a channel needs the service; joining below is offered even before the
                // service is set.
                if (service != null) {
                    activity.showCreateChannel();
                }
            }
        });
        Button joinButton = (Button) channelView.findViewById(R.id.btn_channel_join);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showJoinChannel(null);
            }
        });
        return channelView;
    }

    public void setService(InterpttService service) {
        this.service = service;
    }

    /**
     * Always builds a new adapter and puts back the enter-channel listener, undoing a listener set
     * to null while disconnected, and then loads the data.
     */
    public void setupAdapter() {
        adapter = new ChannelAdapter();
        listView.setAdapter(adapter);
        channelSelectListener = enterChannelListener;
        refreshList();
    }

    public void setOnChannelSelectListener(OnChannelSelectListener listener) {
        this.channelSelectListener = listener;
    }

    /**
     * Creates the adapter if setupAdapter has not run yet, so events that arrive early still fill
     * the list; reload swaps in a new snapshot and notifyDataSetChanged redraws it.
     */
    public void refreshList() {
        if (adapter == null) {
            adapter = new ChannelAdapter();
            listView.setAdapter(adapter);
        }
        adapter.reload();
        adapter.notifyDataSetChanged();
    }

    /**
     * This method, like updateChannel, removeChannel and updateUser, ignores its argument and
     * rebuilds the whole list from the service, so counts, talkers and the user order all come
     * from one fresh snapshot.
     */
    public void addChannel(Channel channel) {
        refreshList();
    }

    public void updateChannel(Channel channel) {
        refreshList();
    }

    public void removeChannel(Channel channel) {
        refreshList();
    }

    public void updateUser(User user) {
        refreshList();
    }

    /**
     * The current channel is shown expanded, so the list is rebuilt when it changes.
     */
    public void refreshCurrentChannel() {
        refreshList();
    }

    /**
     * Asks about the first pending invitation. Answering it makes the service report the
     * invitations again, which brings up the next one.
     */
    public void showNewInvitation() {
        // The early return while invitationDialog is set keeps a second invitation from opening a
        // dialog on top of the first.
        if (service == null || invitationDialog != null) {
            return;
        }

        Map<Integer, ChannelInvitation> invitations = service.getInvitations();
        if (invitations == null || invitations.isEmpty()) {
            return;
        }

        // Takes whichever entry the returned map iterates first; the order depends on the map the
        // service hands back.
        final ChannelInvitation invitation = invitations.values().iterator().next();
        // The dialog cannot be cancelled, so it closes only through its two buttons, and those are
        // the only places invitationDialog is set back to null.
        invitationDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.notif)
                .setMessage(activity.getString(R.string.invite_you_to_channel,
                        invitation.invitorNick, invitation.chanName))
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before the reply is sent, so a new report from the service can
                        // open the next dialog.
                        invitationDialog = null;
                        service.acceptInvitate(invitation.chanId, true);
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        invitationDialog = null;
                        service.acceptInvitate(invitation.chanId, false);
                    }
                })
                .show();
    }

    /**
     * The channel's QR code holds "0;name;id", which ChannelActivity's scan result reads as a
     * channel to join.
     */
    static String channelQrContent(Channel channel) {
        // For example, a channel named Team with id 42 gives "0;Team;42".
        return "0;" + channel.name + ";" + channel.id;
    }

    private void showChannelQrCode(Channel channel) {
        // If encoding throws, qrBitmap stays null and the dialog opens with an empty image view.
        Bitmap qrBitmap = null;
        try {
            // The code is drawn at 200 by 200 pixels.
            qrBitmap = CodeCreator.createQRCode(channelQrContent(channel), 200, 200, null);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        ImageView qrView = new ImageView(activity);
        qrView.setImageBitmap(qrBitmap);
        new AlertDialog.Builder(activity)
                .setTitle(channel.name)
                .setView(qrView)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showChannelOptions(final Channel channel) {
        // The options are offered only while connected; otherwise the tap on the icon is ignored.
        if (service == null || service.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
            return;
        }

        // Options are kept as string resource ids: the same id gives the entry's title here and
        // selects the case in onChannelOption, so both places must use the same ids. For example,
        // the creator looking at another channel they do not listen to gets chat, invite friends,
        // QR code, listen, rename, change password and delete, 7 entries, and entry 3 maps to
        // R.string.listen.
        final List<Integer> options = new ArrayList<Integer>();
        options.add(R.string.chat);
        options.add(R.string.invite_friends);
        options.add(R.string.channel_qrcode);
        Channel current = service.getCurrentChannel();
        // Listening is for channels other than the one the user is in.
        if (current == null || current.id != channel.id) {
            // A single entry toggles: it reads "cancel listen" when the current user already
            // listens to this channel, and "listen" otherwise.
            options.add(service.isListen(service.getCurrentUser(), channel.id) ?
                    R.string.cancel_listen : R.string.listen);
        }
        // Only the creator gets rename, password and delete; anyone else can only quit.
        if (service.imCreator(channel.id)) {
            options.add(R.string.rename_channel);
            options.add(R.string.change_channel_pwd);
            options.add(R.string.delete_channel);
        } else {
            options.add(R.string.quit_channel);
        }

        // Titles are resolved in the same order as options, so a dialog index points to the same
        // entry in both.
        String[] titles = new String[options.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = activity.getString(options.get(i));
        }

        new AlertDialog.Builder(activity)
                .setTitle(channel.name)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes options, the list the titles were built from.
                        onChannelOption(channel, options.get(which));
                    }
                })
                .show();
    }

    private void onChannelOption(final Channel channel, int option) {
        // The service can be cleared between opening the dialog and choosing an entry, so it is
        // checked again.
        if (service == null) {
            return;
        }

        switch (option) {
            case R.string.chat:
                // The chat screen takes the channel id under the extra key "chan_id", and the
                // invite screen below under "ChanId"; each key must match what its own activity
                // reads.
                Intent chatIntent = new Intent(activity, RecyclerViewChatActivity.class);
                chatIntent.putExtra("chan_id", channel.id);
                activity.startActivity(chatIntent);
                break;
            case R.string.invite_friends:
                Intent inviteIntent = new Intent(activity, InviteFriends.class);
                inviteIntent.putExtra("ChanId", channel.id);
                activity.startActivity(inviteIntent);
                break;
            case R.string.channel_qrcode:
                showChannelQrCode(channel);
                break;
            // Listening is toggled by channel id alone; the entry shown was picked from the
            // current state in showChannelOptions.
            case R.string.listen:
                service.setListen(channel.id, true);
                break;
            case R.string.cancel_listen:
                service.setListen(channel.id, false);
                break;
            case R.string.rename_channel:
                showRenameChannel(channel);
                break;
            case R.string.change_channel_pwd:
                showChangeChannelPwd(channel);
                break;
            case R.string.delete_channel:
                // Deleting and quitting both ask for confirmation first; the request is sent only
                // on OK, and cancel does nothing.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.notif)
                        .setMessage(activity.getString(R.string.confirm_delete_channel, channel.name))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                service.deleteChannel(channel.id);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            case R.string.quit_channel:
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.notif)
                        .setMessage(activity.getString(R.string.confirm_quit_channel, channel.name))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                service.quitChannel(channel.id);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            // Ids not listed here are ignored.
            default:
                break;
        }
    }

    /**
     * The field is prefilled with the current name. An invalid name only shows a toast; the dialog
     * closes anyway, so the user must open it again.
     */
    private void showRenameChannel(final Channel channel) {
        final EditText nameInput = new EditText(activity);
        nameInput.setText(channel.name);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rename_channel)
                .setView(nameInput)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameInput.getText().toString();
                        if (!AppUtils.isValidChannelName(name)) {
                            AppUtils.showToast(activity, R.string.channel_name_bad_format);
                            return;
                        }
                        service.changeChannelName(channel.id, name);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showChangeChannelPwd(final Channel channel) {
        final EditText pwdInput = new EditText(activity);
        // The password variation masks the typed characters.
        pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdInput.setHint(R.string.channel_pwd_hint);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.change_channel_pwd)
                .setView(pwdInput)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String pwd = pwdInput.getText().toString();
                        // As when creating a channel, an empty password is allowed.
                        if (pwd.length() != 0 && !AppUtils.isValidChannelPassword(pwd)) {
                            AppUtils.showToast(activity, R.string.channel_pwd_bad_format);
                            return;
                        }
                        service.changeChannelPwd(channel.id, pwd);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * getItem can return a Channel or a User row; only Channel rows go on to the listener.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = adapter.getItem(position);
            if (item instanceof Channel && channelSelectListener != null) {
                channelSelectListener.onChannelSelected((Channel) item);
            }
        }
    };

    /**
     * A two-level list for GroupedListAdapter: groups are channels, and children are the users of
     * each channel, looked up by channel id. Reload copies the channel list and the map into new
     * containers, but each user list inside the map is the service's own list, because putAll
     * copies only the references.
     */
    class ChannelAdapter extends GroupedListAdapter {
        private final LayoutInflater inflater;
        private List<Channel> channels = new ArrayList<Channel>();
        private Map<Integer, List<User>> channelUsers = new HashMap<Integer, List<User>>();

        ChannelAdapter() {
            super(activity);
            inflater = LayoutInflater.from(activity);
        }

        /**
         * Takes the newest channels and their users from the service.
         */
        void reload() {
            // New containers each time; with no service or with null results the list is simply
            // empty.
            channels = new ArrayList<Channel>();
            channelUsers = new HashMap<Integer, List<User>>();
            if (service != null) {
                List<Channel> list = service.getChannelList();
                if (list != null) {
                    channels.addAll(list);
                }
                Map<Integer, List<User>> users = service.getSortedChannelMap();
                if (users != null) {
                    channelUsers.putAll(users);
                }
            }
        }

        private boolean isCurrentChannel(Channel channel) {
            // Compares ids rather than objects, so a channel from an older snapshot still matches.
            Channel current = (service == null) ? null : service.getCurrentChannel();
            return current != null && current.id == channel.id;
        }

        private List<User> usersOf(int groupPosition) {
            // A channel with no entry in the map gets an empty list, so it shows 0 children and
            // nothing can be fetched from it.
            List<User> users = channelUsers.get(channels.get(groupPosition).id);
            return (users == null) ? new ArrayList<User>() : users;
        }

        @Override
        public int getGroupCount() {
            return channels.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return usersOf(groupPosition).size();
        }

        /**
         * GroupedListAdapter takes -1 as the parent of a top-level group.
         */
        @Override
        public int getParentGroupId(int groupPosition) {
            // Channels are not nested.
            return -1;
        }

        @Override
        public int getGroupId(int groupPosition) {
            // The channel id doubles as the group id.
            return channels.get(groupPosition).id;
        }

        /**
         * A channel keeps the state the user gave it (Channel.expanded 0 or 1). Until then
         * (-1) only the current channel is open.
         */
        @Override
        public boolean isDefaultExpanded(int groupPosition) {
            Channel channel = channels.get(groupPosition);
            if (channel.expanded == -1) {
                return isCurrentChannel(channel);
            }
            return channel.expanded == 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return channels.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return usersOf(groupPosition).get(childPosition);
        }

        private void toggleGroup(int groupPosition) {
            Channel channel = channels.get(groupPosition);
            // The state is stored in the channel first, so it is the default the next rebuild
            // reads and no position-keyed override is left behind.
            if (isGroupExpanded(groupPosition)) {
                channel.expanded = 0;
                collapseGroup(groupPosition);
            } else {
                channel.expanded = 1;
                expandGroup(groupPosition);
            }
            // Called after the state change, so the redraw reflects the new expanded or collapsed
            // state.
            notifyVisibleChanged();
        }

        @Override
        public View getGroupView(final int groupPosition, int position, View convertView, ViewGroup parent) {
            ChannelViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_channel, parent, false);
                holder = new ChannelViewHolder();
                holder.expandView = (ImageView) convertView.findViewById(R.id.iv_channel_expand);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_channel_name);
                holder.idView = (TextView) convertView.findViewById(R.id.tv_channel_id);
                holder.countView = (TextView) convertView.findViewById(R.id.tv_channel_user_count);
                holder.talkerView = (TextView) convertView.findViewById(R.id.tv_channel_talker);
                holder.listenView = (ImageView) convertView.findViewById(R.id.iv_channel_listen);
                holder.optionView = (ImageView) convertView.findViewById(R.id.iv_channel_option);
                convertView.setTag(holder);
            } else {
                holder = (ChannelViewHolder) convertView.getTag();
            }

            final Channel channel = channels.get(groupPosition);
            // The image level picks the arrow: 1 for open, 0 for closed.
            holder.expandView.setImageLevel(isGroupExpanded(groupPosition) ? 1 : 0);
            // Listeners are set again on every bind, because a recycled row still carries the
            // listener and position of the row it showed before.
            holder.expandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleGroup(groupPosition);
                }
            });
            holder.nameView.setText(channel.name);
            holder.nameView.setTextColor(isCurrentChannel(channel) ?
                    AppConstants.primaryColor : AppConstants.textColor);
            holder.idView.setText(String.valueOf(channel.id));
            // The count string is filled with the channel's user count and member count, in that
            // order.
            holder.countView.setText(activity.getString(R.string.channel_user_count,
                    channel.userCount, channel.memberCount));

            User talker = (service == null) ? null : service.whoIsTalking(channel);
            if (talker != null) {
                holder.talkerView.setText(activity.getString(R.string.current_chan_talker, talker.nick));
                holder.talkerView.setVisibility(View.VISIBLE);
            } else {
                // GONE frees the line's space when nobody talks, while the listen icon below uses
                // INVISIBLE and keeps its place, so the row layout does not shift.
                holder.talkerView.setVisibility(View.GONE);
            }

            boolean listening = service != null && service.isListen(service.getCurrentUser(), channel.id);
            holder.listenView.setVisibility(listening ? View.VISIBLE : View.INVISIBLE);
            holder.optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChannelOptions(channel);
                }
            });
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_channel_user, parent, false);
                holder = new UserViewHolder();
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.civ_channel_user_avatar);
                holder.nickView = (TextView) convertView.findViewById(R.id.tv_channel_user_nick);
                holder.talkingView = (ImageView) convertView.findViewById(R.id.iv_channel_user_talking);
                holder.busyView = (ImageView) convertView.findViewById(R.id.iv_channel_user_busy);
                holder.audioSourceView = (ImageView) convertView.findViewById(R.id.iv_channel_user_audio_source);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }

            User user = usersOf(groupPosition).get(childPosition);
            // Avatar bytes are decoded again on every bind; if they do not decode, decodeByteArray
            // gives null and the image view shows nothing.
            if (user.avatar == null) {
                holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
            } else {
                Bitmap bitmap = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length);
                holder.avatarView.setImageBitmap(bitmap);
            }
            holder.nickView.setText(user.nick);
            // The current user is found by matching iId; that row's nickname takes the primary
            // color.
            boolean me = service != null && service.getCurrentUser() != null
                    && service.getCurrentUser().iId == user.iId;
            holder.nickView.setTextColor(me ? AppConstants.primaryColor : AppConstants.textColor);
            // The talking icon shows for a remote talker and also for the user's own local talk.
            holder.talkingView.setVisibility((user.isTalking || user.isLocalTalking) ?
                    View.VISIBLE : View.INVISIBLE);
            // Any busyState other than 0 counts as busy.
            holder.busyView.setVisibility(user.busyState == 0 ? View.INVISIBLE : View.VISIBLE);
            // audioSource is passed straight through as the image level of the audio source icon.
            holder.audioSourceView.setImageLevel(user.audioSource);
            return convertView;
        }
    }
}
