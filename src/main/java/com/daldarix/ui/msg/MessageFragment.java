/*
 * Shows the user's chat conversations that hold at least one message, newest first, and enriches
 * each row with a nickname and an avatar fetched from the server. Loading the conversations also
 * adds their user names to a shared request object, which queryPeoPleInfo posts so that it gets
 * back a map of profiles keyed by user name. The adapter works on the same list instance as the
 * fragment, so refresh, swipe-delete and the click handlers all change one list. Until the profile
 * map arrives, rows and chat launches fall back to the raw user name and the default avatar.
 * Refresh runs again on every resume, and an empty list swaps in a tappable empty label.
 */
package com.daldarix.ui.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.daldarix.R;
import com.daldarix.bean.http.MessageFrindsInfoParams;
import com.daldarix.bean.http.ProfileUpdateParams;
import com.daldarix.ui.BaseFragment;
import com.daldarix.ui.WTBApplication;
import com.daldarix.ui.msg.chat.ChatActivity;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.DisplayUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.UrlsUtil;
import com.daldarix.util.http.chat.util.SmileUtils;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;
import com.daldarix.widget.deletelistview.swipe.SwipeLayout;
import com.daldarix.widget.deletelistview.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

@SuppressLint("InflateParams")
public class MessageFragment extends BaseFragment implements OnItemClickListener, OnClickListener {
	
	private ListView mXlv;
	private TextView mTvEmpty;
	/**
	 * Handle of the last profile request. While it is unfinished, queryPeoPleInfo sends nothing
	 * new, so it has at most one request in flight.
	 */
	private RequestHandle mQueryHandle;
	private List<EMConversation> mConversationList;
	/**
	 * Profiles keyed by conversation user name. It stays null until the first accepted response,
	 * and every reader checks for null.
	 */
	private Map<String, ProfileUpdateParams> mFrindMap;
	private MessageAdapter mMessageAdapter;
	/**
	 * Body of the profile request. Its userids are filled by loadConversationsWithRecentChat, and
	 * its fields list asks for nickname and picid.
	 */
	private MessageFrindsInfoParams mFrindInfoParams;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_messagelist, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		titleUtil.setTitleTxt(R.string.msg_title);
		titleUtil.setIsLevelTopPage(true);
		
		init(view);
		queryPeoPleInfo();
	}
		
	private void init(View view){
		// Has to exist before loadConversationsWithRecentChat runs on the next lines, since that
		// method adds each user name to this object's userids.
		mFrindInfoParams = new MessageFrindsInfoParams();
		mXlv = (ListView) view.findViewById(R.id.msg_xlv);
		mXlv.setOnItemClickListener(this);
		mTvEmpty = (TextView) view.findViewById(R.id.msg_tv_empty);
		mTvEmpty.setOnClickListener(this);
		
		mConversationList = loadConversationsWithRecentChat();
		toggleEmpty(mConversationList.isEmpty());
		// The adapter keeps this exact list instance, and that is why refresh and row deletion
		// change it in place.
		mMessageAdapter = new MessageAdapter(getActivity(), mConversationList);
		mXlv.setAdapter(mMessageAdapter);
		
		// The session id and the requested fields are set here, before the first post in
		// onViewCreated serializes this object.
		mFrindInfoParams.sessionid = WTBApplication.getInstance().getUserSessionId(getActivity());
		mFrindInfoParams.fields.add("nickname");
		mFrindInfoParams.fields.add("picid");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Also runs right after the first onViewCreated. Its queryPeoPleInfo call then does
		// nothing if the request started in onViewCreated has not finished.
		refresh();
	}
	
	@SuppressWarnings("deprecation")
	private void queryPeoPleInfo(){
		// A new post is allowed only when no request has been made yet or the previous one has
		// finished.
		if (null == mQueryHandle || mQueryHandle.isFinished()) {
			StringEntity httpentity = HttpRequestClient.getStringEntity(gson.toJson(mFrindInfoParams));
			mQueryHandle = HttpRequestClient.getAsyncHttpClient().post(getActivity(), Urls.PEOPLE_MULITI_GET, null, httpentity, "application/javascript",
					new GsonResponseHandler<ReturnObjectInfo<Map<String, ProfileUpdateParams>>>(getActivity()) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString, ReturnObjectInfo<Map<String, ProfileUpdateParams>> lResult) {
					if (handleError(lResult)) {
						// Replaces the whole map, then tells the adapter to rebind so that visible
						// rows switch from user names to nicknames and avatars.
						MessageFragment.this.mFrindMap = lResult.data;
						mMessageAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	/**
	 * Conversations with no messages are left out. Each kept conversation also has its user name
	 * added to the profile request, so the list and the requested ids match.
	 */
	private List<EMConversation> loadConversationsWithRecentChat() {
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
		List<EMConversation> list = new ArrayList<EMConversation>();
		for (EMConversation conversation : conversations.values()) {
			if (conversation.getAllMessages().size() != 0) {
				list.add(conversation);
				mFrindInfoParams.userids.add(conversation.getUserName());
			}
		}
		sortConversationByLastChatTime(list);
		return list;
	}
	
	/**
	 * 根据最后一条消息的时间排序
	 * 
	 * @param conversationList
	 */
	private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
		// Sorts newest first. For con1 at time 100 and con2 at time 200, con2 is later, so compare
		// returns 1 and con1 is placed after con2. Equal times return 0 and keep their relative
		// order.
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1, final EMConversation con2) {

				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				if(con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime()){
					return 0;
				}else if(con2LastMessage.getMsgTime() > con1LastMessage.getMsgTime()){
					return 1;
				}else{
					return -1;
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EMConversation conversation = (EMConversation)parent.getItemAtPosition(position);
        String userid = conversation.getUserName();
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("chatType", 1);
        intent.putExtra("userId", userid);
        // If the profiles have not loaded, or this user has no entry, ChatActivity gets only
        // chatType and userId, without a name or a picture id.
        ProfileUpdateParams frindInfo = mFrindMap == null ? null : mFrindMap.get(userid);
        if (frindInfo != null) {
            intent.putExtra("username", frindInfo.nickname);
            intent.putExtra("pickid", frindInfo.picid);
        }
		BaseActivityUtil.startActivity(getActivity(), intent, false, false);
	}
    
    /**
     * Clears and refills the existing list rather than assigning a new one, so the adapter, which
     * holds the same reference, sees the new contents. It then updates the empty state and asks
     * for profiles again.
     */
    public void refresh() {
    	mConversationList.clear();
    	mConversationList.addAll(loadConversationsWithRecentChat());
        mMessageAdapter.notifyDataSetChanged();
        toggleEmpty(mConversationList.isEmpty());
        queryPeoPleInfo();
    }
    
    /**
     * Exactly one of the list and the empty label is visible at any time.
     */
    private void toggleEmpty(boolean isShowEmpty){
    	if (isShowEmpty) {
			mTvEmpty.setVisibility(View.VISIBLE);
			mXlv.setVisibility(View.GONE);
    	}else{
			mXlv.setVisibility(View.VISIBLE);
			mTvEmpty.setVisibility(View.GONE);
    	}
    }
    
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.msg_tv_empty){
			refresh();
			toggleEmpty(mConversationList.isEmpty());
		}
	}
    
    /**
     * adapter
     * 
     */
    private class MessageAdapter extends BaseSwipeAdapter {
    	
        /**
         * Same object as the fragment's mConversationList, so removals here also shrink the
         * fragment's list.
         */
        private List<EMConversation> mDataList;
		private Context mContext;
		private DisplayImageOptions mHeadOption;
        
        public MessageAdapter(Context context, List<EMConversation> dataList){
        	this.mContext = context;
        	this.mDataList = dataList;
			mHeadOption = DisplayUtil.getDisPlayOption(R.drawable.default_avatar);
        }

		@Override
		public int getCount() {
			return null == mDataList ? 0 : mDataList.size();
		}

		@Override
		public EMConversation getItem(int position) {
            return null == mDataList ? null : mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }

		@Override
		public View generateView(final int position, ViewGroup parent) {
        	// Each call inflates a fresh row, and fillValues later binds the data for whatever
        	// position the row currently shows.
        	final View view = LayoutInflater.from(mContext).inflate(R.layout.item_msglist, parent, false);
        	final SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
            
            view.findViewById(R.id.ll_menu).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
        			// 行会被复用, 按行当前的位置删除
        			EMConversation tobeDeleteCons = getItem(mXlv.getPositionForView(view));
        			// Deletes the conversation from the chat manager's store first, then from the
        			// shared list, and then rebinds, closes the swipe menu and shows the empty
        			// label once nothing is left.
        			EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup());
        			mDataList.remove(tobeDeleteCons);
                    notifyDataSetChanged();
                    swipeLayout.close();
                    toggleEmpty(mDataList.isEmpty());
                }
            });

            return view;
		}

		@Override
		public void fillValues(int position, View convertView) {
			TextView tvNickName = (TextView) convertView.findViewById(R.id.msg_tv_nikename);
			TextView tvTime = (TextView) convertView.findViewById(R.id.msg_tv_time);
			TextView tvMessage = (TextView) convertView.findViewById(R.id.msg_tv_msg);
			TextView tvUnread = (TextView) convertView.findViewById(R.id.unread_msg_number);
			ImageView ivHead = (ImageView) convertView.findViewById(R.id.msg_iv_headshot);
			
			EMConversation conversation = getItem(position);
			String userid = conversation.getUserName();
			// Without a loaded profile for this user, the row shows the default avatar and the raw
			// user name.
			if (mFrindMap == null || mFrindMap.get(userid) == null) {
				ivHead.setImageResource(R.drawable.default_avatar);
				tvNickName.setText(userid);
			}else {
				ProfileUpdateParams frindInfo = mFrindMap.get(userid);
				// The avatar URL is built from the profile's picid, and mHeadOption supplies the
				// default avatar image.
				ImageLoader.getInstance().displayImage(UrlsUtil.getPicHttpPath(frindInfo.picid), ivHead, mHeadOption);
				tvNickName.setText(frindInfo.nickname);
			}
			
			// 如果有未读的消息，显示未读的消息个数
			if(conversation.getUnreadMsgCount() > 0){
				tvUnread.setText(String.valueOf(conversation.getUnreadMsgCount()));
				tvUnread.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
				// shift when the count drops to zero.
				tvUnread.setVisibility(View.INVISIBLE);
			}
			// The last message's preview and time are set only when the conversation has messages,
			// which every conversation passing loadConversationsWithRecentChat does.
			if (conversation.getMsgCount() != 0) {
				// 把最后一条消息的内容作为item的message显示
				EMMessage lastMessage = conversation.getLastMessage();
				tvMessage.setText(SmileUtils.getSmiledText(mContext, getMessageDigest(lastMessage, (mContext))), BufferType.SPANNABLE);
				tvTime.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
			}
		}
		
        /**
         * Builds a one-line preview of a message from its type. Media types use a localized label,
         * with images adding the file name, and text uses the body itself. Types not listed give
         * an empty string.
         */
        private String getMessageDigest(EMMessage message, Context context) {
            String digest = "";
            switch (message.getType()) {
            case LOCATION: // 位置消息
                // A received location is formatted with the sender's id and returned at once. A
                // sent location gets only the location prefix.
                if (message.direct == EMMessage.Direct.RECEIVE) {
                    digest = getStrng(context, R.string.location_recv);
                    digest = String.format(digest, message.getFrom());
                    return digest;
                } else {
                    digest = getStrng(context, R.string.location_prefix);
                }
                break;
            case IMAGE: // 图片消息
            	ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
                digest = getStrng(context, R.string.picture) + imageBody.getFileName();
                break;
            case VOICE:// 语音消息
            	digest = getStrng(context, R.string.voice);
                break;
            case VIDEO: // 视频消息
            	digest = getStrng(context, R.string.video);
                break;
            case TXT: // 文本消息
                // A text message carrying the is_voice_call attribute, which defaults to false,
                // has the voice-call label put in front of its text.
                if (!message.getBooleanAttribute("is_voice_call", false)){
                	TextMessageBody txtBody = (TextMessageBody) message.getBody();
                    digest = txtBody.getMessage();
                }else{
                	TextMessageBody txtBody = (TextMessageBody) message.getBody();
                    digest = getStrng(context, R.string.voice_call) + txtBody.getMessage();
                }
                
                break;
            case FILE: //普通文件消息
            	digest = getStrng(context, R.string.file);
                break;
            default:
                return "";
            }

            return digest;
        }
        
        private String getStrng(Context context, int resId) {
            return context.getResources().getString(resId);
        }
    }
}
