/*
 * Turns a list of chat message records into RecyclerView rows. Each row uses one of eight layouts,
 * picked by content kind (voice, video, image or text) and by whether the own user sent it;
 * anything else gets an empty row. getItemViewType decides the type, onCreateViewHolder inflates
 * the matching holder, and onBindViewHolder recomputes the type and hands the record to the
 * matching bind method, which fills avatar, nick, a time label derived from the previous record's
 * time, and the content. Voice rows put their adapter position into their animation view's id, and
 * startPlaying and stopPlaying find those views again through the Activity by that id, tracking
 * the current one in playingPosition. The list is held by reference from the constructor, so
 * callers change it and then call refresh, refresh(int) or removeAt.
 */
package com.belletor.totalk.chat.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.totalk.MainApp;
import com.belletor.totalk.R;
import com.belletor.totalk.chat.ui.MyImageViewActivity;
import com.belletor.totalk.chat.widget.BubbleImageView;
import com.belletor.totalk.utils.AppUtils;
import com.belletor.totalk.view.RoundProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps no copy of message data: every bind reads the current record from messages, and for types
 * 0 to 7 the row's click listener is set again on each bind, so it captures that row's record.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Lets the screen learn which voice row was tapped. A voice row's click calls it with that
     * row's adapter position just before service.playback starts, and only when no voice talker is
     * current.
     */
    public interface OnVoicePlayListener {
        void onVoicePlay(int position);
    }

    /**
     * Used to start activities and to build the resend dialog. startPlaying and stopPlaying cast
     * it to Activity for findViewById, so those two methods need an Activity here.
     */
    private Context context;
    /**
     * Source of user records, of the own user id that decides row types, of voice playback, and of
     * the cancel and resend actions for own videos.
     */
    private InterpttService service;
    /**
     * The constructor replaces this empty list with the caller's list, keeping the same reference.
     * Records the caller adds or removes reach the screen only after one of the refresh methods or
     * removeAt notifies the RecyclerView.
     */
    private List<ChatMessageBean> messages = new ArrayList();
    /**
     * Positions of voice rows that should show an unread badge, stored as decimal strings. The
     * voice bind methods only read it.
     */
    public List<String> unreadPositions = new ArrayList();
    /**
     * Adapter position of the voice row marked as playing, or -1 for none. Voice animation views
     * carry their position as id, so this value is also the view id that startPlaying and
     * stopPlaying look up.
     */
    private int playingPosition = -1;
    public boolean enabled = true;
    private OnVoicePlayListener listener;

    /**
     * Pixel widths set only in the constructor from the screen width. A voice bubble is
     * minBubbleWidth wide plus one sixty-fourth of maxBubbleWidth for each second.
     */
    private int maxBubbleWidth, minBubbleWidth;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * adapter.
     */
    public Handler handler;

    public MessageAdapter(Context context, List<ChatMessageBean> messages, InterpttService service) {
        this.context = context;
        this.service = service;
        this.messages = messages;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        // For a display 1080 pixels wide, maxBubbleWidth is 540 and minBubbleWidth is 216. Both
        // keep these values for the adapter's lifetime.
        maxBubbleWidth = (int) (displaymetrics.widthPixels * 0.5f);
        minBubbleWidth = (int) (displaymetrics.widthPixels * 0.2f);
        handler = new Handler();
    }

    // Voice length in whole seconds, rounded up
    private int calcVoiceSeconds(byte[] voices)
    {
        // Only whole 728-byte blocks count; a trailing partial block is dropped before the
        // multiply. For 1500 bytes: 1500 / 728 = 2 blocks, and 2 * 480 = 960. voices must not be
        // null.
        int sec = (voices.length/728)*480;
        // 960 is not a multiple of 1000, so the result is 960 / 1000 + 1 = 1 second. An array
        // shorter than 728 bytes gives 0, and 0 % 1000 == 0, so it shows 0 seconds.
        if (sec % 1000 == 0)
            sec = sec/1000;
        else
            sec = sec/1000+1;
        return sec;
    }

    /**
     * Views of a row for text another user sent, looked up once per inflated row and reused as
     * RecyclerView recycles it.
     */
    class TextFromHolder extends RecyclerView.ViewHolder {
        private TextView nickView;
        private ImageView avatarView;
        private TextView timeView;
        private TextView contentView;

        public TextFromHolder(View v) {
            super(v);
            nickView = (TextView) v.findViewById(R.id.tv_talker_nick);
            avatarView = (ImageView) v.findViewById(R.id.tb_other_user_icon);
            timeView = (TextView) v.findViewById(R.id.chat_time);
            contentView = (TextView) v.findViewById(R.id.content);
        }
    }

    /**
     * Fills a text row from another user in three steps: sender identity, time label against the
     * previous record, then the text and its optional link click. Every view is set on each path,
     * so a recycled row keeps nothing from its last record.
     */
    private void bindTextFrom(TextFromHolder holder, final ChatMessageBean record, int position) {
        int uid = record.getUid();
        // When getUser returns null, the nick saved on the record and the default avatar are shown
        // instead.
        User user = this.service.getUser(uid);
        if (user != null) {
            holder.nickView.setText(user.nick);
            if (user.avatar != null && user.avatar.length > 0) {
                // The avatar bytes are decoded on every bind. If BitmapFactory cannot decode them
                // it returns null, and the image view is left with no bitmap.
                Bitmap bitmap = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length);
                holder.avatarView.setImageBitmap(bitmap);
            } else
                holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        } else {
            String nick = record.getNick();
            holder.nickView.setText(nick);
            holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        }

        // This pattern must match the one in getTimeLabel, getDayLabel and getCurrentTime. Those
        // parse the string back and cut it at fixed offsets, taking characters 0 to 10 as the date
        // and from 11 on as the time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = simpleDateFormat.format(new Date(record.getTime()));
        String preTime = null;
        if (position > 0) {
            // Labels compare against the record just above in list order, not the nearest record
            // in time.
            preTime = simpleDateFormat.format(new Date(messages.get(position - 1).getTime()));
        }


        // The first row always shows a label. getTimeLabel with a null previous time returns the
        // time of day, prefixed with a date when the record is not from today.
        if (position == 0) {
            String timeLabel = getTimeLabel(timeStr, null);
            holder.timeView.setVisibility(View.VISIBLE);

            holder.timeView.setText(timeLabel);
        } else {
            String timeLabel = getTimeLabel(timeStr, preTime);
            // getTimeLabel returns null when this record is less than a full minute after the
            // previous one. The label is then hidden, so close messages share one heading.
            if (timeLabel != null) {
                holder.timeView.setVisibility(View.VISIBLE);

                holder.timeView.setText(timeLabel);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
        }

        holder.contentView.setVisibility(View.VISIBLE);
        final String text = record.getText();
        holder.contentView.setText(text);
        // Only text that matches as a URL gets a click handler; other text clears the one a
        // recycled row may hold.
        if (Patterns.WEB_URL.matcher(text).matches() || URLUtil.isValidUrl(text)) {
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        String url = text;
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;

                        // If no installed app handles the ACTION_VIEW intent, startActivity throws
                        // ActivityNotFoundException and the click then does nothing.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.getMessage();
                        return;
                    }
                }
            });
        } else {
            holder.contentView.setOnClickListener(null);
        }
    }

    /**
     * Views of a row for text the own user sent. The ids differ from TextFromHolder's, which is
     * why each side has its own holder class.
     */
    class TextToHolder extends RecyclerView.ViewHolder {
        private TextView nickView;
        private ImageView avatarView;
        private TextView timeView;
        private TextView contentView;


        public TextToHolder(View view) {
            super(view);
            nickView = (TextView) view.findViewById(R.id.tv_talker_nick);
            avatarView = (ImageView) view.findViewById(R.id.tb_my_user_icon);
            timeView = (TextView) view.findViewById(R.id.mychat_time);
            contentView = (TextView) view.findViewById(R.id.mycontent);
        }
    }

    /**
     * Same steps as bindTextFrom, but against the own-message layout and its own view ids. The
     * sender is still looked up by the record's uid.
     */
    private void bindTextTo(TextToHolder holder, final ChatMessageBean record, int position) {
        int uid = record.getUid();
        User user = this.service.getUser(uid);
        if (user != null) {
            holder.nickView.setText(user.nick);
            if (user.avatar != null && user.avatar.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length);
                holder.avatarView.setImageBitmap(bitmap);
            } else
                holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        } else {
            String nick = record.getNick();
            holder.nickView.setText(nick);
            holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = simpleDateFormat.format(new Date(record.getTime()));
        String preTime = null;
        if (position > 0) {
            preTime = simpleDateFormat.format(new Date(messages.get(position - 1).getTime()));
        }


        if (position == 0) {
            String timeLabel = getTimeLabel(timeStr, null);
            holder.timeView.setVisibility(View.VISIBLE);

            holder.timeView.setText(timeLabel);
        } else {
            String timeLabel = getTimeLabel(timeStr, preTime);
            if (timeLabel != null) {
                holder.timeView.setVisibility(View.VISIBLE);

                holder.timeView.setText(timeLabel);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
        }

        holder.contentView.setVisibility(View.VISIBLE);
        final String text = record.getText();
        holder.contentView.setText(text);
        if (Patterns.WEB_URL.matcher(text).matches() || URLUtil.isValidUrl(text)) {
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        String url = text;
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;

                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.getMessage();
                        return;
                    }
                }
            });
        } else {
            holder.contentView.setOnClickListener(null);
        }
    }

    /**
     * Views of a row for an image another user sent. The bubble view draws the picture inside a
     * chat-bubble background chosen at bind time.
     */
    class ImageFromHolder extends RecyclerView.ViewHolder {
        private TextView nickView;
        private ImageView avatarView;
        private TextView timeView;
        private BubbleImageView bubbleImage;

        public ImageFromHolder(View view) {
            super(view);
            nickView = (TextView) view.findViewById(R.id.tv_talker_nick);
            avatarView = (ImageView) view.findViewById(R.id.tb_other_user_icon);
            timeView = (TextView) view.findViewById(R.id.chat_time);
            bubbleImage = (BubbleImageView) view.findViewById(R.id.image_message);
        }
    }

    /**
     * Fills an image row from another user: identity and time label as in the text rows, then the
     * picture read from record.getImagepath() as stored. Unlike the video rows, the path gets no
     * directory prefix. The whole file is read and decoded on each bind, on the thread running the
     * bind.
     */
    private void bindImageFrom(ImageFromHolder holder, final ChatMessageBean record, int position) {
        int uid = record.getUid();
        User user = this.service.getUser(uid);
        if (user != null) {
            holder.nickView.setText(user.nick);
            if (user.avatar != null && user.avatar.length > 0){
                Bitmap bitmap = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length);
                holder.avatarView.setImageBitmap(bitmap);
            }
            else
                holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        } else {
            String nick = record.getNick();
            holder.nickView.setText(nick);
            holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = simpleDateFormat.format(new Date(record.getTime()));
        String preTime = null;
        if (position > 0) {
            preTime = simpleDateFormat.format(new Date(messages.get(position - 1).getTime()));
        }


        if (position == 0) {
            String timeLabel = getTimeLabel(timeStr, null);
            holder.timeView.setVisibility(View.VISIBLE);

            holder.timeView.setText(timeLabel);
        } else {
            String timeLabel = getTimeLabel(timeStr, preTime);
            if (timeLabel != null) {
                holder.timeView.setVisibility(View.VISIBLE);

                holder.timeView.setText(timeLabel);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
        }
        // The result is checked below for both null and an empty array, so either one falls
        // through to the placeholder image.
        final byte[] bytes = LibCommonUtil.fileToBytes(record.getImagepath());

        Bitmap bitmap = null;
        if (bytes != null && bytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        // Reached when the file was missing, empty or not decodable. The corrupt-image drawable
        // keeps the bubble from being empty.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(MainApp.getAppContext().getResources(),
                    R.drawable.image_corrupt);
        }
        // chatfrom_bg_focused is the bubble background for rows from others; bindImageTo passes
        // chatto_bg_focused instead.
        holder.bubbleImage.setBubbleImage(bitmap, R.drawable.chatfrom_bg_focused);

        // The listener is replaced on each bind so it captures this record's bytes rather than
        // those of the record the recycled row showed before.
        holder.bubbleImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the playing mark and its alpha animation before the viewer opens, so a
                // voice row does not stay marked behind it.
                stopPlaying();
                Intent intent = new Intent(context, MyImageViewActivity.class);
                // The viewer receives the raw file bytes under the "images" key, not the path, so
                // it shows the same bytes that were read for the thumbnail.
                intent.putExtra("images", bytes);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Views of a row for an image the own user sent. imageGroup wraps the bubble and is made
     * visible on each bind.
     */
    class ImageToHolder extends RecyclerView.ViewHolder{
        private TextView nickView;
        private ImageView avatarView;
        private TextView timeView;
        private LinearLayout imageGroup;
        private BubbleImageView bubbleImage;

        public ImageToHolder(View view) {
            super(view);
            nickView = (TextView) view.findViewById(R.id.tv_talker_nick);
            avatarView = (ImageView) view.findViewById(R.id.tb_my_user_icon);
            timeView = (TextView) view.findViewById(R.id.mychat_time);
            imageGroup = (LinearLayout) view.findViewById(R.id.image_group);
            bubbleImage = (BubbleImageView) view.findViewById(R.id.image_message);
        }
    }

    /**
     * Same steps as bindImageFrom for the own user's images, with the own-side bubble background
     * and the image group set visible.
     */
    private void bindImageTo(ImageToHolder holder, final ChatMessageBean record, int position) {
        int uid = record.getUid();
        User user = this.service.getUser(uid);
        if (user != null) {
            holder.nickView.setText(user.nick);
            if (user.avatar != null && user.avatar.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length);
                holder.avatarView.setImageBitmap(bitmap);
            } else
                holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        } else {
            String nick = record.getNick();
            holder.nickView.setText(nick);
            holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = simpleDateFormat.format(new Date(record.getTime()));
        String preTime = null;
        if (position > 0) {
            preTime = simpleDateFormat.format(new Date(messages.get(position - 1).getTime()));
        }

        if (position == 0) {
            String timeLabel = getTimeLabel(timeStr, null);
            holder.timeView.setVisibility(View.VISIBLE);

            holder.timeView.setText(timeLabel);
        } else {
            String timeLabel = getTimeLabel(timeStr, preTime);
            if (timeLabel != null) {
                holder.timeView.setVisibility(View.VISIBLE);

                holder.timeView.setText(timeLabel);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
        }

        // Set visible on every bind, so no earlier visibility state of the recycled row carries
        // over.
        holder.imageGroup.setVisibility(View.VISIBLE);
        final byte[] bytes = LibCommonUtil.fileToBytes(record.getImagepath());

        Bitmap bitmap = null;
        if (bytes != null && bytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(MainApp.getAppContext().getResources(),
                    R.drawable.image_corrupt);
        }
        holder.bubbleImage.setBubbleImage(bitmap, R.drawable.chatto_bg_focused);
        holder.bubbleImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopPlaying();
                Intent intent = new Intent(context, MyImageViewActivity.class);
                intent.putExtra("images", bytes);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Views of a row for a video another user sent: a thumbnail bubble plus a text view for the
     * clip length.
     */
    class VideoFromHolder extends RecyclerView.ViewHolder{
        private TextView nickView;
        private ImageView avatarView;
        private TextView timeView;
        private LinearLayout imageGroup;
        private BubbleImageView bubbleImage;
        private TextView videoLengthView;

        public VideoFromHolder(View view) {
            super(view);
            nickView = (TextView) view.findViewById(R.id.tv_talker_nick);
            avatarView = (ImageView) view.findViewById(R.id.tb_other_user_icon);
            timeView = (TextView) view.findViewById(R.id.chat_time);
            imageGroup = (LinearLayout) view.findViewById(R.id.image_group);
            bubbleImage = (BubbleImageView) view.findViewById(R.id.image_message);
            videoLengthView = (TextView) view.findViewById(R.id.tv_video_length);
        }
    }

    /**
     * Fills a video row from another user. Identity and time label are set as in the other rows,
     * then come a thumbnail from the record's image path, a click that opens the video file in
     * another app, and the clip length read from the file's metadata.
     */
    private void bindVideoFrom(VideoFromHolder holder, final ChatMessageBean record, int position) {

        int uid = record.getUid();
        User user = this.service.getUser(uid);
        if (user != null) {
            holder.nickView.setText(user.nick);
            if (user.avatar != null && user.avatar.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length);
                holder.avatarView.setImageBitmap(bitmap);
            } else
                holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        } else {
            String nick = record.getNick();
            holder.nickView.setText(nick);
            holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = simpleDateFormat.format(new Date(record.getTime()));
        String preTime = null;
        if (position > 0) {
            preTime = simpleDateFormat.format(new Date(messages.get(position - 1).getTime()));
        }

        if (position == 0) {
            String timeLabel = getTimeLabel(timeStr, null);
            holder.timeView.setVisibility(View.VISIBLE);

            holder.timeView.setText(timeLabel);
        } else {
            String timeLabel = getTimeLabel(timeStr, preTime);
            if (timeLabel != null) {
                holder.timeView.setVisibility(View.VISIBLE);

                holder.timeView.setText(timeLabel);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
        }

        holder.imageGroup.setVisibility(View.VISIBLE);
        // Both stored paths are appended to getPtttrueDir() by plain string concatenation, with no
        // separator added between them.
        final String videoPath = LibCommonUtil.getPtttrueDir() + record
                .getVideopath();
        final String imagePath = LibCommonUtil.getPtttrueDir() + record
                .getImagepath();

        // decodeFile returns null when the thumbnail is missing or not decodable, and the video
        // placeholder drawable is shown instead.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(MainApp.getAppContext().getResources(),
                    R.drawable.video_corrupt);
        }
        holder.bubbleImage.setBubbleImage(bitmap, R.drawable.chatfrom_bg_focused);
        holder.bubbleImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("file://" + videoPath);
                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                mIntent.setDataAndType(uri, "video/mp4");
                context.startActivity(mIntent);
            }
        });
        // The metadata duration is in milliseconds. For "12500", 12500 / 1000 + 1 = 13 and the
        // label reads 0:13, while 7400 gives 8 and 0:08. The division truncates before one is
        // added, so an exact 12000 also shows 0:13.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // setDataSource throws IllegalArgumentException for a path it cannot open. The
            // exception is only logged, and the length text is then not set on this bind.
            mmr.setDataSource(videoPath);
            String duration = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int time = Integer.valueOf(duration).intValue() / 1000 + 1;
            String sTime = null;
            if (time < 10)
                sTime = "0:0" + time;
            else
                sTime = "0:" + time;
            holder.videoLengthView.setText(sTime);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Views of a row for a video the own user sent, including a round progress view for the
     * record's percentage value.
     */
    class VideoToHolder extends RecyclerView.ViewHolder{
        private TextView nickView;
        private ImageView avatarView;
        private TextView timeView;
        private LinearLayout imageGroup;
        private BubbleImageView bubbleImage;
        private TextView videoLengthView;
        private RoundProgress progressView;
        public VideoToHolder(View view) {
            super(view);
            nickView = (TextView) view.findViewById(R.id.tv_talker_nick);
            avatarView = (ImageView) view.findViewById(R.id.tb_my_user_icon);
            timeView = (TextView) view.findViewById(R.id.mychat_time);
            imageGroup = (LinearLayout) view.findViewById(R.id.image_group);
            bubbleImage = (BubbleImageView) view.findViewById(R.id.image_message);
            videoLengthView = (TextView) view.findViewById(R.id.tv_video_length);
            progressView = (RoundProgress) view.findViewById(R.id.pb_recv_video);
        }
    }

    /**
     * Fills an own video row like bindVideoFrom, with two additions driven by
     * record.getRecvpercent(). A click plays the video only at 100 and otherwise offers cancel or
     * resend, and a progress view shows below 100.
     */
    private void bindVideoTo(final VideoToHolder holder, final ChatMessageBean record, int position) {
        int uid = record.getUid();
        User user = this.service.getUser(uid);
        if (user != null) {
            holder.nickView.setText(user.nick);
            if (user.avatar != null && user.avatar.length > 0){
                Bitmap bitmap = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length);
                holder.avatarView.setImageBitmap(bitmap);
            }
            else
                holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        } else {
            String nick = record.getNick();
            holder.nickView.setText(nick);
            holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = simpleDateFormat.format(new Date(record.getTime()));
        String preTime = null;
        if (position > 0) {
            preTime = simpleDateFormat.format(new Date(messages.get(position - 1).getTime()));
        }

        if (position == 0) {
            String timeLabel = getTimeLabel(timeStr, null);
            holder.timeView.setVisibility(View.VISIBLE);

            holder.timeView.setText(timeLabel);
        } else {
            String timeLabel = getTimeLabel(timeStr, preTime);
            if (timeLabel != null) {
                holder.timeView.setVisibility(View.VISIBLE);

                holder.timeView.setText(timeLabel);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
        }

        holder.imageGroup.setVisibility(View.VISIBLE);
        final String videoPath = LibCommonUtil.getPtttrueDir() + record
                .getVideopath();
        final String imagePath = LibCommonUtil.getPtttrueDir() + record
                .getImagepath();
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(MainApp.getAppContext().getResources(),
                    R.drawable.video_corrupt);
        }
        holder.bubbleImage.setBubbleImage(bitmap, R.drawable.chatto_bg_focused);
        holder.bubbleImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // At 100 the video opens like a received one; any other value opens the option
                // list instead.
                if (record.getRecvpercent() == 100) {
                    Uri uri = Uri.parse("file://" + videoPath);
                    Intent mIntent = new Intent(Intent.ACTION_VIEW);
                    mIntent.setDataAndType(uri, "video/mp4");
                    context.startActivity(mIntent);
                } else {
                    // The option order in R.array.sending_video_option must match the switch
                    // below: index 0 cancels and deletes by content id, index 1 resends, and any
                    // other index does nothing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setItems(R.array.sending_video_option, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    service.cancelAndDeleteVideoSend(record
                                            .getContentid());
                                    break;
                                case 1:
                                    // Resending needs the connected state. In any other connection
                                    // state, only a toast is shown and nothing is sent.
                                    if (service.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                                        AppUtils.showToast(context,
                                                R.string.please_connect_server);
                                    } else {
                                        service.resendVideo(record
                                                .getContentid());
                                    }
                                    break;
                            }

                        }
                    });

                    builder.show();
                }
            }
        });
        // Same duration calculation as in bindVideoFrom. For "9999" it gives 9 + 1 = 10 and the
        // label 0:10.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
            String duration = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int time = Integer.valueOf(duration).intValue() / 1000 + 1;
            String sTime = null;
            if (time < 10)
                sTime = "0:0" + time;
            else
                sTime = "0:" + time;
            holder.videoLengthView.setText(sTime);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        // The progress view is set on every bind because recycled rows reuse it. At 100 it is
        // hidden; at 45 it is shown with progress 45.
        int sendPercent = record.getRecvpercent();
        if (sendPercent == 100) {
            holder.progressView.setVisibility(View.GONE);
        } else {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setProgress(sendPercent);
        }
    }

    /**
     * Views of a voice row from another user. unreadView is checked for null in both bind and
     * click code. animView is the view whose id is set to the adapter position.
     */
    class VoiceFromHolder extends RecyclerView.ViewHolder{
        private ImageView avatarView;
        private TextView nickView;
        private TextView timeView;
        private LinearLayout voiceGroup;
        private TextView voiceTimeView;
        private FrameLayout voiceImage;
        private View unreadView;
        private View animView;


        public VoiceFromHolder(View view) {
            super(view);
            avatarView = (ImageView) view.findViewById(R.id.tb_other_user_icon);
            nickView = (TextView) view.findViewById(R.id.tv_talker_nick);
            timeView = (TextView) view.findViewById(R.id.chat_time);
            voiceGroup = (LinearLayout) view.findViewById(R.id.voice_group);
            voiceTimeView = (TextView) view.findViewById(R.id.voice_time);
            unreadView = view.findViewById(R.id.receiver_voice_unread);
            voiceImage = (FrameLayout) view.findViewById(R.id.voice_receiver_image);
            animView = view.findViewById(R.id.id_receiver_recorder_anim);
        }
    }

    /**
     * Fills a voice row from another user: identity and time label as elsewhere, then the unread
     * badge, the playing state, the click that starts playback, and the duration text and bubble
     * width derived from the voice data.
     */
    private void bindVoiceFrom(final VoiceFromHolder holder, final ChatMessageBean record, final int position) {
        int uid = record.getUid();
        User user = this.service.getUser(uid);
        if (user != null) {
            holder.nickView.setText(user.nick);
            if (user.avatar != null && user.avatar.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length);
                holder.avatarView.setImageBitmap(bitmap);
            } else
                holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        } else {
            String nick = record.getNick();
            holder.nickView.setText(nick);
            holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = simpleDateFormat.format(new Date(record.getTime()));
        String preTime = null;
        if (position > 0) {
            preTime = simpleDateFormat.format(new Date(messages.get(position - 1).getTime()));
        }

        if (position == 0) {
            String timeLabel = getTimeLabel(timeStr, null);
            holder.timeView.setVisibility(View.VISIBLE);

            holder.timeView.setText(timeLabel);
        } else {
            String timeLabel = getTimeLabel(timeStr, preTime);
            if (timeLabel != null) {
                holder.timeView.setVisibility(View.VISIBLE);

                holder.timeView.setText(timeLabel);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
        }

        holder.voiceGroup.setVisibility(View.VISIBLE);
        // The badge is reset to hidden first, so a recycled row shows it only when this position
        // is found in the loop below.
        if (holder.unreadView != null)
            holder.unreadView.setVisibility(View.GONE);

        // The badge shows only if the position's decimal string (for example "3") is in
        // unreadPositions, so entries must be stored as position + "".
        if (holder.unreadView != null && unreadPositions != null) {
            for (String unread : unreadPositions){
                if (unread.equals(position + "")){
                    holder.unreadView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        // The view id becomes the adapter position. service.playback receives it, and startPlaying
        // and stopPlaying find the view again through findViewById on the Activity.
        holder.animView.setId(position);
        // Only the row equal to playingPosition gets the animated drawable, which is started after
        // it is set; that background must be an AnimationDrawable for the cast to hold. Every
        // other row gets the still frame, which also replaces a recycled row's animated
        // background.
        if (position == playingPosition) {
            holder.animView.setBackgroundResource(R.drawable.receiver_voice_node_playing003);
            holder.animView.setBackgroundResource(R.drawable.voice_play_receiver);
            ((AnimationDrawable) holder.animView.getBackground()).start();
        } else {
            holder.animView.setBackgroundResource(R.drawable.receiver_voice_node_playing003);
        }

        // Taps are ignored while service.getcurrentVoiceTalker() is non-null. Otherwise the badge
        // is hidden, the still frame restored and the listener told the position, and only then
        // does playback start with the view id.
        holder.voiceGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (service.getcurrentVoiceTalker() == null) {
                    // Hiding the badge does not remove the position from unreadPositions, so
                    // binding this position again shows the badge while its entry remains.
                    if (holder.unreadView != null)
                        holder.unreadView.setVisibility(View.GONE);
                    holder.animView
                            .setBackgroundResource(R.drawable.receiver_voice_node_playing003);

                    if (listener != null) {
                        listener.onVoicePlay(position);
                    }
                    byte[] voice = record.getVoice();
                    service.playback(voice, holder.animView.getId());
                }
            }
        });
        // The voice array is non-empty here, since getItemViewType gives types 4 and 5 only to
        // such records.
        int seconds = calcVoiceSeconds(record.getVoice());

        // Shown as the seconds followed by a double quote mark, for example 3".
        holder.voiceTimeView.setText(seconds + "\"");
        ViewGroup.LayoutParams lParams = holder.voiceImage.getLayoutParams();
        // On a 1080-pixel screen (min 216, max 540), 3 seconds gives 216 + 3 * 8.4375 = 241.3125,
        // truncated to 241. 64 seconds gives 756.
        lParams.width = (int) (minBubbleWidth + seconds * ((float) maxBubbleWidth / (float) 64));
        holder.voiceImage.setLayoutParams(lParams);
    }

    /**
     * Views of a voice row the own user sent, matching the layout inflated for type 5.
     */
    class VoiceToHolder extends RecyclerView.ViewHolder{
        private View unreadView;
        private ImageView avatarView;
        private TextView timeView;
        private LinearLayout voiceGroup;
        private TextView voiceTimeView;
        private FrameLayout voiceImage;
        private View animView;
        private TextView nickView;

        public VoiceToHolder(View view) {
            super(view);
            avatarView = (ImageView) view.findViewById(R.id.tb_my_user_icon);
            timeView = (TextView) view.findViewById(R.id.mychat_time);
            voiceGroup = (LinearLayout) view.findViewById(R.id.voice_group);
            voiceTimeView = (TextView) view.findViewById(R.id.voice_time);
            voiceImage = (FrameLayout) view.findViewById(R.id.voice_image);
            animView = view.findViewById(R.id.id_recorder_anim);
            nickView = (TextView) view.findViewById(R.id.tv_talker_nick);
        }
    }

    /**
     * Same steps as bindVoiceFrom for the own user's voice messages, with the own-side drawables:
     * adj for the still frame and voice_play_send for the animation.
     */
    private void bindVoiceTo(final VoiceToHolder holder, final ChatMessageBean record, final int position) {
        int uid = record.getUid();
        User user = this.service.getUser(uid);
        if (user != null) {
            holder.nickView.setText(user.nick);
            if (user.avatar != null && user.avatar.length > 0){
                Bitmap bitmap = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length);
                holder.avatarView.setImageBitmap(bitmap);
            }
            else
                holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        } else {
            String nick = record.getNick();
            holder.nickView.setText(nick);
            holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = simpleDateFormat.format(new Date(record.getTime()));
        String preTime = null;
        if (position > 0) {
            preTime = simpleDateFormat.format(new Date(messages.get(position - 1).getTime()));
        }


        if (position == 0) {
            String timeLabel = getTimeLabel(timeStr, null);
            holder.timeView.setVisibility(View.VISIBLE);

            holder.timeView.setText(timeLabel);
        } else {
            String timeLabel = getTimeLabel(timeStr, preTime);
            if (timeLabel != null) {
                holder.timeView.setVisibility(View.VISIBLE);

                holder.timeView.setText(timeLabel);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
        }

        holder.voiceGroup.setVisibility(View.VISIBLE);
        if (holder.unreadView != null)
            holder.unreadView.setVisibility(View.GONE);

        if (holder.unreadView != null && unreadPositions != null) {
            for (String unread : unreadPositions){
                if (unread.equals(position + "")){
                    holder.unreadView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        holder.animView.setId(position);
        if (position == playingPosition) {
            holder.animView.setBackgroundResource(R.drawable.adj);
            holder.animView.setBackgroundResource(R.drawable.voice_play_send);
            ((AnimationDrawable) holder.animView.getBackground()).start();
        } else {
            holder.animView.setBackgroundResource(R.drawable.adj);
        }

        holder.voiceGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (service.getcurrentVoiceTalker() == null) {
                    if (holder.unreadView != null)
                        holder.unreadView.setVisibility(View.GONE);
                    holder.animView.setBackgroundResource(R.drawable.adj);

                    if (listener != null) {
                        listener.onVoicePlay(position);
                    }
                    byte[] voice = record.getVoice();
                    service.playback(voice, holder.animView.getId());
                }
            }
        });
        // Duration and bubble width use the same formula as bindVoiceFrom, so both sides draw the
        // same width for the same voice length.
        int seconds = calcVoiceSeconds(record.getVoice());

        holder.voiceTimeView.setText(seconds + "\"");
        ViewGroup.LayoutParams lParams = holder.voiceImage.getLayoutParams();
        lParams.width = (int) (minBubbleWidth + seconds * ((float) maxBubbleWidth / (float) 64));
        holder.voiceImage.setLayoutParams(lParams);
    }

    /**
     * Formats the current moment with the same pattern as the bind methods, so getDayLabel can
     * compare the first ten characters of both strings as dates.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getCurrentTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(new Date());
    }

    /**
     * Counts the shared list directly, so it reflects caller changes at once, even before a notify
     * call.
     */
    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Called by RecyclerView before creating a holder and again from onBindViewHolder. Both rely
     * on it giving the same type for a position while the list and the own user id are unchanged.
     */
    @Override
    public int getItemViewType(int position) {
        // 8: own user id out of range or empty message
        int type = 8;
        ChatMessageBean chatMessageBean = messages.get(position);
        // If the own user id is outside 1001001–10000000, every row gets type 8, which
        // onCreateViewHolder makes an empty row.
        int uid = service.getMyUserId();
        if (uid < 1001001 || uid > 10000000){
            return 8;
        }
        // isOwn is true for the user's own messages, which map to the odd "to" layouts. Messages
        // from others map to the even "from" layouts.
        boolean isOwn = chatMessageBean.getUid() == uid;
        // Content is tested in a fixed order: voice, then video path, then image path, then text.
        // A record with both a voice array and an image path therefore becomes a voice row.
        if (chatMessageBean.getVoice() != null && chatMessageBean.getVoice().length > 0) //voice
            type = isOwn ? 5 : 4;
        else if (chatMessageBean.getVideopath() != null && chatMessageBean.getVideopath().length() > 0) //video
            type = isOwn ? 7 : 6;
        else if (chatMessageBean.getImagepath() != null && chatMessageBean.getImagepath().length() > 0) //photo
            type = isOwn ? 3 : 2;
        else if (chatMessageBean.getText() != null && chatMessageBean.getText().length() > 0)//text
            type = isOwn ? 1 : 0;
        // For example, a text-only record from another user gives 0, the own user's video gives 7,
        // and a record with no voice, paths or text stays 8.
        return type;
    }

    /**
     * Inflates the layout for the type against parent without attaching it, as RecyclerView
     * expects, and wraps it in the matching holder, whose constructor looks up the child views
     * once.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType){
            case 0:{ //text from
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_msgfrom_list_item, parent, false);
                return new TextFromHolder(v);
            }

            case 1:{
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_msgto_list_item, parent, false);
                return new TextToHolder(v);
            }
            case 2:{ //image from
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_imagefrom_list_item, parent, false);
                return new ImageFromHolder(v);
            }
            case 3:{
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_imageto_list_item, parent, false);
                return new ImageToHolder(v);
            }
            case 4:{
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_voicefrom_list_item, parent, false);
                return new VoiceFromHolder(v);
            }
            case 5:{
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_voiceto_list_item, parent, false);
                return new VoiceToHolder(v);
            }
            case 6:{ //video from
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_videofrom_list_item, parent, false);
                return new VideoFromHolder(v);
            }
            case 7:{
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_videoto_list_item, parent, false);
                return new VideoToHolder(v);
            }

        }
        // Type 8 (an empty message, or the own user id out of range) gets an empty row.
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
    }

    /**
     * Returns the date prefix for a label. A record 365 or more whole days older than now gets the
     * full yyyy-MM-dd part, one whose date part equals today's gets null, and any other gets the
     * MM-dd part. A parse failure is logged and gives null.
     */
    @SuppressLint("SimpleDateFormat")
    public String getDayLabel(String timeStr) {
        String desStr = null;
        String curTime = getCurrentTime();
        try {
            SimpleDateFormat myDateFormatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date curDate = myDateFormatter.parse(curTime);
            Date desDate = myDateFormatter.parse(timeStr);
            long diffInMillis = curDate.getTime() - desDate.getTime();
            // Whole days come from truncating division. A record 23 hours old from the previous
            // calendar date counts as 0 days yet still gets the MM-dd prefix, because the test
            // below compares date strings, not the day count.
            long day = diffInMillis / (24 * 60 * 60 * 1000);
            // A record in the future gives a negative day count and so takes the branch below.
            if (day >= 365) {
                desStr = timeStr.substring(0, 10);
            } else {
                String dateStr1 = curTime.substring(0, 10);
                String dateStr2 = timeStr.substring(0, 10);
                if (dateStr1.equals(dateStr2)) {
                    desStr = null;
                } else {
                    desStr = timeStr.substring(5, 10);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return desStr;
    }

    /**
     * Builds the heading for a row. It is the time of day (characters from 11 on) when there is no
     * previous time or the gap to it is at least one minute, otherwise null. getDayLabel's date
     * prefix is put in front when both exist.
     */
    @SuppressLint("SimpleDateFormat")
    public String getTimeLabel(String timeStr, String preTimeStr) {
        String desStr = null;
        if (preTimeStr != null) {
            try {
                SimpleDateFormat myDateFormatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                Date curDate = myDateFormatter.parse(timeStr);
                Date desDate = myDateFormatter.parse(preTimeStr);
                // The gap is current minus previous. If the previous record is later, the gap is
                // negative, every part below is zero or negative, and no label results.
                long diffInMillis = curDate.getTime() - desDate.getTime();

                // The gap is split into days, remaining hours and remaining minutes. For 3,700,000
                // ms, day is 0, hour is 3,700,000 / 3,600,000 = 1, and min is 61 - 60 = 1. The
                // test below therefore passes for any gap of at least 60,000 ms.
                long day = diffInMillis / (24 * 60 * 60 * 1000);
                long hour = diffInMillis / (60 * 60 * 1000) - day * 24;
                long min = (diffInMillis / (60 * 1000)) - day * 24 * 60 - hour * 60;

                // Under one minute in all, or after a parse failure, desStr stays null and the
                // caller hides the time view.
                if (day > 0 || hour > 0 || min >= 1) {
                    desStr = timeStr.substring(11);
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            // With no previous time, as for the first row, the time of day is always shown.
            desStr = timeStr.substring(11);
        }

        // The day label is computed even when desStr is null, but it is used only when both exist.
        // For a record less than 365 days old but not from today, the result is MM-dd, a space,
        // then HH:mm:ss.
        String dayStr = getDayLabel(timeStr);
        if (desStr != null && dayStr != null)
            desStr = dayStr + " " + desStr;

        return desStr;
    }



    /**
     * Recomputes the type instead of reading it from the holder, and casts the holder to the class
     * onCreateViewHolder built for that type. Type 8 rows get no binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessageBean chatMessageBean = messages.get(position);
        switch (getItemViewType(position)) {
            case 0:
                bindTextFrom((TextFromHolder)holder, chatMessageBean, position);
                break;
            case 1:
                bindTextTo((TextToHolder)holder, chatMessageBean, position);
                break;
            case 2:
                bindImageFrom((ImageFromHolder)holder, chatMessageBean, position);
                break;
            case 3:
                bindImageTo((ImageToHolder)holder, chatMessageBean, position);
                break;
            case 4:
                bindVoiceFrom((VoiceFromHolder)holder, chatMessageBean, position);
                break;
            case 5:
                bindVoiceTo((VoiceToHolder)holder, chatMessageBean, position);
                break;
            case 6:
                bindVideoFrom((VideoFromHolder)holder, chatMessageBean, position);
                break;
            case 7:
                bindVideoTo((VideoToHolder)holder, chatMessageBean, position);
                break;

        }
    }

    /**
     * Rebinds every row after the shared list changed.
     */
    public void refresh() {
        // notifyDataSetChanged makes RecyclerView bind the visible rows again, so time labels,
        // badges and voice view ids are recomputed.
        notifyDataSetChanged();
    }

    /**
     * A row was added to the shared list at position.
     */
    public void refresh(int position) {
        notifyItemInserted(position);
    }

    /**
     * The row at position was already taken out of the shared list. The rows after it are bound
     * again, because their voice views carry their position as id.
     */
    public void removeAt(int position) {
        // getItemCount already reflects the removal. With 10 rows left and position 3, rows 3 to 9
        // (a count of 7) are bound again at their new positions.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount() - position);
    }

    /**
     * Replaces any earlier listener. null is allowed, since the click code checks for it before
     * calling.
     */
    public void setVoicePlayListener(OnVoicePlayListener listener) {
        this.listener = listener;
    }

    /**
     * Undoes startPlaying's view effect: the alpha animation on the view whose id is
     * playingPosition is cleared, then the mark is reset to -1. The row's background drawable is
     * left as it is.
     */
    public void stopPlaying() {
        if (playingPosition != -1) {
            // findViewById searches the Activity's whole view tree. When it returns null, only the
            // stored position is reset.
            View view = ((Activity) context).findViewById(playingPosition);
            if (view != null){
                view.clearAnimation();
            }
            playingPosition = -1;
        }
    }

    /**
     * Moves the playing mark. The previous row, if its view is found, gets its still frame back,
     * chosen by its row type; then the new position is stored and its view gets the
     * voice_play_alpha animation. The AnimationDrawable itself starts only when that row is bound
     * again and matches playingPosition.
     */
    public void startPlaying(int position) {
        if (playingPosition != -1) {
            View view = ((Activity) context).findViewById(playingPosition);
            if (view != null) {
                // Type 4 is a voice row from another user and takes the receiver still frame; any
                // other type gets the own-side frame adj. playingPosition must still be inside the
                // list for getItemViewType to read it.
                if (getItemViewType(playingPosition) == 4)
                    view.setBackgroundResource(R.drawable.receiver_voice_node_playing003);
                else
                    view.setBackgroundResource(R.drawable.adj);
            }
            playingPosition = -1;
        }

        playingPosition = position;
        // The view is found by id, which the voice bind methods set to the position. The animation
        // therefore starts only for a voice row whose view is in the Activity and was bound at
        // this position.
        final View view = ((Activity) context).findViewById(playingPosition);
        if (view != null){
            Animation alphaAnim = AnimationUtils.loadAnimation(context, R.anim.voice_play_alpha);
            view.startAnimation(alphaAnim);
        }
    }
}
