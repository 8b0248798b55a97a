/*
 * Chat screen for one channel, filled through hooks called by BaseChatActivity. Service observer
 * callbacks change the shared messages list and post codes to MessageHandler, which refreshes the
 * adapter and scrolls: 2 after a history page, 3 after a new message, 4 for video download
 * progress and 5 after a removal. Holding the push-to-talk frame calls userPressDown and
 * userPressUp on the service. A layout listener scrolls the list up while the keyboard covers it.
 * bindListeners creates the adapter and handler, so it must run before any code is posted.
 */
package com.belletor.totalk.chat.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.totalk.R;
import com.belletor.totalk.chat.ChatViewHelper;
import com.belletor.totalk.chat.adapter.MessageAdapter;
import com.belletor.totalk.chat.ui.chatroom.BaseChatActivity;
import com.belletor.totalk.chat.widget.pulltorefresh.PullToRefreshRecyclerView;
import com.belletor.totalk.chat.widget.pulltorefresh.WrapContentLinearLayoutManager;
import com.belletor.totalk.chat.widget.pulltorefresh.factory.RefreshViewFactory;
import com.belletor.totalk.view.RoundProgress;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class RecyclerViewChatActivity extends BaseChatActivity
{
    private PullToRefreshRecyclerView recyclerView;
    private MessageAdapter adapter;
    private WrapContentLinearLayoutManager layoutManager;
    private MessageHandler handler;
    /**
     * Written by onVideoPercentChanged and read by handler code 4; only the latest index is kept.
     */
    private int updatedPosition = 0;
    /**
     * Written by onVideoRemoved before the removal and read by handler code 5.
     */
    private int removedPosition = 0;

    /**
     * Replaces the pull-to-refresh slide view with a factory view of type 1 and keeps it as the
     * chat list.
     */
    @Override
    protected void initViews()
    {
        super.initViews();

        pullToRefreshLayout.setSlideView(new RefreshViewFactory(this).createView(1));
        recyclerView = (PullToRefreshRecyclerView)pullToRefreshLayout.getSlideView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // Stops service callbacks and drops queued handler messages, so nothing touches views
        // after destroy. The adapter and handler exist only once the service has connected.
        if(service != null){
            service.unregisterObserver( serviceObserver );
        }
        if(adapter != null){
            adapter.refresh();
            recyclerView.setAdapter(null);
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Older pages go in front: the loaded page, then the existing messages. loadedCount keeps the
     * page's row count so handler code 2 receives loadedCount-1, the last newly loaded row. For a
     * 20-row page that is index 19.
     */
    @Override
    protected void loadPage(int chanId)
    {
        isLoading = true;
        if (pendingMessages != null)
            pendingMessages.clear();
        // Loads history page pageCount of pageSize rows for the channel.
        pendingMessages = service.loadDBPages(pageCount, pageSize, chanId);

        //记录本次加载数量，用于刷新后位置过渡
        loadedCount = pendingMessages.size();
        if(pendingMessages.size() != 0) {
            // pendingMessages becomes the loaded page followed by the old messages, and this
            // combined list replaces the contents of messages.
            pendingMessages.addAll(messages);
            messages.clear();
            messages.addAll(pendingMessages);
            //执行刷新及定位
            handler.sendEmptyMessage(2);
            // Page 0 is the oldest, so pull-to-refresh is turned off there. Otherwise the counter
            // steps back, so pageCount 3 loads page 2 on the next pull.
            if(pageCount == 0){
                pullToRefreshLayout.finishRefreshing();
                pullToRefreshLayout.disablePullRefresh();
            } else {
                pageCount--;
            }
        } else {
            //如果没有获取到数据（ 已经到第一页 ）
            if (pageCount == 0) {
                pullToRefreshLayout.finishRefreshing();
                pullToRefreshLayout.disablePullRefresh();
            }
        }
    }

    /**
     * Creates the adapter, layout manager and handler that the observer and loadPage depend on,
     * then wires the touch, scroll and layout listeners before the base class binds its own.
     */
    @Override
    protected void bindListeners()
    {
        setTitle("RecyclerView");
        adapter = new MessageAdapter( this,messages,service );
        layoutManager = new WrapContentLinearLayoutManager(RecyclerViewChatActivity.this, WrapContentLinearLayoutManager.VERTICAL, false);
        //设置布局管理器
        recyclerView.setLayoutManager(layoutManager);
        //设置适配器
        recyclerView.setAdapter(adapter);
        handler = new MessageHandler(RecyclerViewChatActivity.this);

        adapter.enabled = true;
        adapter.refresh();
        // unreadPositions holds positions as strings, hence the comparison with itemPosition+"".
        // Only the first match is removed.
        adapter.setVoicePlayListener(new MessageAdapter.OnVoicePlayListener() {
            @Override
            public void onVoicePlay(int itemPosition) {
                // drop the played item from the unread positions
                for (int i = 0; i < adapter.unreadPositions.size(); i++)
                {
                    if(adapter.unreadPositions.get(i).equals(itemPosition+""))
                    {
                        adapter.unreadPositions.remove(i);
                        break;
                    }
                }
            }
        });

        // Returns false when there is no service, leaving the touch unconsumed. Returning true on
        // ACTION_DOWN keeps the following up and cancel events coming here. On API 23 and above
        // without microphone permission, a press only requests RECORD_AUDIO with request code 33
        // and does not start talking.
        pttFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public boolean onTouch( View v, MotionEvent event) {

                if(service == null)
                    return false;

                if( event.getAction() == MotionEvent.ACTION_DOWN){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                            ArrayList<String> permissions = new ArrayList<String>();
                            permissions.add(Manifest.permission.RECORD_AUDIO);
                            requestPermissions(permissions.toArray(new String[permissions.size()]), 33);
                        }
                        else {
                            service.userPressDown(false);
                        }
                    } else {
                        service.userPressDown(false);
                    }
                }
                else if( event.getAction() == MotionEvent.ACTION_UP){
                    service.userPressUp();
                }
                else if( event.getAction() == MotionEvent.ACTION_CANCEL){//a cancel event is also received when your finger is released after a long press.
                    service.userPressUp();
                }
                return true;
            }
        });

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // Both states first drop the adapter's pending handler messages. Idle sets enabled
                // to false and refreshes, while dragging sets enabled to true and also resets the
                // input panel.
                switch (newState){
                    case RecyclerView.SCROLL_STATE_IDLE: //空闲状态
                        adapter.handler.removeCallbacksAndMessages(null);
                        adapter.enabled = false;
                        adapter.refresh();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING://滚动状态
                        adapter.handler.removeCallbacksAndMessages(null);
                        adapter.enabled = true;
                        resetInputPanel();
                        ChatViewHelper.updateInputState( RecyclerViewChatActivity.this, messageEdit );
                        break;
                    default:
                        break;
                }
            }
        });

        // The layout of tongbaoLayout drives the check, and the whole pull-to-refresh layout is
        // what gets scrolled.
        keepAboveKeyboard(tongbaoLayout, pullToRefreshLayout);

        super.bindListeners();
    }

    /**
     * Registered in onServiceReady and unregistered in onDestroy. Each message callback appends to
     * messages and posts a handler code instead of touching views directly.
     */
    private BaseServiceObserver serviceObserver = new BaseServiceObserver()
    {
        @Override
        public void onMicStateChanged(InterpttService.MicState state)
        {
            updatePttButton(state);
        }

        // Leaving the channel this screen was opened for finishes the activity; otherwise the
        // title follows the channel name.
        @Override
        public void onCurrentChannelChanged()
        {
            if(service!=null){
                if(service.getCurrentChannel()!=null)
                    chatTitle.setText(service.getCurrentChannel().name);
                if(service.getCurrentChannel() != null){
                    if( service.getCurrentChannel().id != chanId ){
                        finish();
                    }
                }

                //持续按住通话按键，进入聊天界面再进行切换通道，未释放屏幕，导致通话按键显示未切换到初始状态
                if(service.getConnectionState()== InterpttService.ConnState.CONNECTION_STATE_CONNECTED)
                {
                    updatePttButton(service.getMicState());
                }
            }
        }

        @Override
        public void onConnectionStateChanged(InterpttService.ConnState state)
        {
            //持续按住通话按键，进入聊天界面再进行切换通道，未释放屏幕，导致通话按键显示未切换到初始状态
            updatePttButton(service.getMicState());
        }


        // Acts on the first message with this content id only, and stores the percent only when it
        // grows. 40 followed by 30 keeps 40 and posts nothing for the 30.
        @Override
        public void onVideoPercentChanged( int contentId, int percent )
        {
            final Iterator<ChatMessageBean> iterator = messages.iterator();
            while(iterator.hasNext()){
                ChatMessageBean bean = iterator.next();
                Integer id = bean.getContentid();
                if( id != null && id==contentId ){
                    int index = messages.indexOf(bean);
                    if(percent > bean.getRecvpercent()){
                        bean.setRecvpercent(percent);
                        messages.set(index, bean);

                        updatedPosition = index;
                        handler.sendEmptyMessage(4);
                    }
                    break;
                }
            }
        }

        @Override
        public void onRecordFinished(ChatMessageBean message)
        {
            // New messages are appended at the end; code 3 refreshes the last row. Only this
            // channel's messages are shown, and an unfilled record (channel 0) is skipped.
            if (message.getCid() != chanId)
                return;
            messages.add(message);
            handler.sendEmptyMessage(3);
        }
        @Override
        public void onTextMessageReceived(ChatMessageBean message)
        {
            if (message.getCid() != chanId)
                return;
            messages.add(message);
            handler.sendEmptyMessage(3);
        }
        @Override
        public void onImageMessageReceived(ChatMessageBean message)
        {
            if (message.getCid() != chanId)
                return;
            messages.add(message);
            handler.sendEmptyMessage(3);
        }
        @Override
        public void onVideoMessageReceived(ChatMessageBean message)
        {
            if (message.getCid() != chanId)
                return;
            messages.add(message);
            handler.sendEmptyMessage(3);
        }

        // The index is read before the removal, because removing shifts later rows. Code 5 then
        // removes that same index from the adapter.
        @Override
        public void onVideoRemoved( int contentId )
        {
            final Iterator<ChatMessageBean> iterator = messages.iterator();
            while(iterator.hasNext()){
                ChatMessageBean bean = iterator.next();
                Integer id = bean.getContentid();
                if( id != null && id==contentId ){
                    removedPosition = messages.indexOf(bean);

                    messages.remove( bean );
                    handler.sendEmptyMessage(5);
                    break;
                }
            }
        }

        // Forwards playback start and stop for a row to the adapter.
        @Override
        public void onPlaybackChanged( int position, boolean bStart )
        {
            if( bStart ) {
                adapter.startPlaying(position);
            }
            else {
                adapter.stopPlaying();
            }
        }
    };

    @Override
    protected void onServiceReady()
    {
        service.registerObserver(serviceObserver);
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive; a
     * message that arrives after collection is dropped. Code 1 is handled here but not posted in
     * this class.
     */
    static class MessageHandler extends Handler
    {
        WeakReference<RecyclerViewChatActivity> activityRef;
        MessageHandler(RecyclerViewChatActivity activity)
        {
            activityRef = new WeakReference<RecyclerViewChatActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            RecyclerViewChatActivity activity = activityRef.get();
            if(activity == null)
                return;

            switch( msg.what ){
                case 1:
                    activity.adapter.enabled = true;
                    activity.adapter.refresh();
                    // An empty list clamps the scroll target to 0.
                    int lastPosition = ((activity.adapter.getItemCount()-1) < 0) ? 0 : (activity.adapter.getItemCount()-1);
                    activity.recyclerView.scrollToPosition(lastPosition);
                    break;
                case 2:
                    activity.pullToRefreshLayout.finishRefreshing();
                    activity.adapter.refresh();
                    //刷新后返回到本次载入的第一条新数据位置（ 数据库新读取数据在列表前方 ）
                    activity.recyclerView.scrollToPosition(activity.loadedCount-1);
                    activity.isLoading = false;
                    break;
                case 3:
                    activity.adapter.enabled = true;
                    // With 10 messages, only row 9 is refreshed and the list scrolls to row 9.
                    activity.adapter.refresh( activity.messages.size()-1 );
                    //活动框跳转至底部
                    lastPosition = (activity.adapter.getItemCount()-1);
                    activity.recyclerView.scrollToPosition(lastPosition);
                    break;
                case 4:
                    // Converts the adapter position into a child index of the visible rows.
                    // Position 12 with 9 first visible gives child 3. A row that is off screen
                    // yields a null view and is skipped, and reaching 100 hides the progress bar.
                    int percent = activity.messages.get(activity.updatedPosition).getRecvpercent();
                    int index = activity.updatedPosition - activity.recyclerView.getFirstVisibleItemPosition();
                    View view= activity.recyclerView.getChildAt(index);
                    if(view != null){
                        RoundProgress roundProgressBar = (RoundProgress) view.findViewById(R.id.pb_recv_video);
                        if(roundProgressBar != null){
                            if( percent == 100 ) {
                                roundProgressBar.setVisibility(View.GONE);
                            } else {
                                roundProgressBar.setVisibility(View.VISIBLE);
                                roundProgressBar.setProgress(percent);
                            }
                        }
                    }
                    break;
                case 5:
                    // Removes the row whose index onVideoRemoved recorded.
                    activity.adapter.removeAt(activity.removedPosition);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On every layout, the hidden height is screen height minus the visible frame bottom. For
     * example, 1920 - 1200 = 720. When it is non-zero and differs from navigationBarHeight, target
     * is scrolled up. A zero or equal value scrolls back to 0. keyboardOffset keeps the applied
     * offset and is set to 0 when the hidden height is not below layoutManager.getContentBottom().
     */
    private void keepAboveKeyboard( View root, final View target ) {
        ViewTreeObserver observer=root.getViewTreeObserver();

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private Rect rect = new Rect() ;

            @Override
            public void onGlobalLayout() {
                // The rect is reused on every layout pass instead of being allocated each time.
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int visibleBottom = rect.bottom;

                int screenHeight = getWindow().getDecorView().getRootView().getHeight();
                int heightDifference = screenHeight - visibleBottom;

                int contentBottom = 0;
                if(layoutManager != null){
                    contentBottom = layoutManager.getContentBottom();
                }
                // A hidden height of zero, or one equal to the navigation bar, counts as no
                // keyboard.
                if( heightDifference != 0 &&  heightDifference != navigationBarHeight  ){
                    if( heightDifference < contentBottom ){
                        int listHeight = 0;
                        if(layoutManager != null){
                            listHeight = layoutManager.getHeight();
                        }
                        if( contentBottom < listHeight ){
                            // The offset is reduced by the gap between the two layoutManager
                            // values. With 720 hidden, getContentBottom() 800 and getHeight()
                            // 1000, the scroll is 720-200 = 520.
                            target.scrollTo(0, keyboardOffset = (heightDifference-(listHeight-contentBottom)));
                        } else{
                            target.scrollTo(0, keyboardOffset = heightDifference);
                        }
                    } else{
                        // In this branch the target is not scrolled; only the recorded offset is
                        // cleared.
                        keyboardOffset = 0;
                    }
                } else{
                    target.scrollTo(0, 0);
                }
            }
        });
    }
}
