/*
 * List adapter that draws one Story per row of storyroom_list_item. getView reuses or inflates a
 * row and then binds it in order: the text and picture layout, the avatar and name, the commend
 * button, the sticker, picture or video area, the extra-picture counter, the header line, and
 * finally the commend and comment counts. The commend button sends a POST or DELETE to the story's
 * commenders endpoint and, on response, updates both the row and the Story object. A tag on the
 * row and refreshingPostingId together decide whether the counts at the end get rewritten.
 * ActivityManager and Util are injected.
 */
package com.syrinor.posting;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.activity.SignupAndLogin;
import com.syrinor.dialog.ProfileDialog;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.ViewManager;

public class PostingAdapter extends ArrayAdapter<Story> {
	@Inject ActivityManager am;
	@Inject Util util;
	
	/**
	 * -1 means no story is marked for refresh; getView sets it back to -1 after one forced count
	 * update.
	 */
	private long refreshingPostingId = -1;
	
	@Inject
	PostingAdapter(Context context) {
		super(context, 0);
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is the story's server id.
		return getItem(position).id;
	}
	
	//获取最后一条消息的eventTime，用于下一页数据请求
	public String getBeforeEventTime(){
		// Requires at least one item: on an empty adapter this asks for position -1.
		return getItem(getCount()-1).event_time;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its previous visibility, padding and text, so every branch below
		// sets them explicitly.
		convertView = convertView!=null ? convertView
			: am.inflate(R.layout.storyroom_list_item);

		ViewManager vm = new ViewManager(convertView);

		final Story story = getItem(position);

		final TextView tvCommend = (TextView) vm.findViewById(R.id.commend);
		final TextView tvCommendCount = (TextView) vm.findViewById(R.id.commend_count);
		final View vCommendCount = vm.findViewById(R.id.ic_commend_count);
		final ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
		final TextView content = (TextView) convertView.findViewById(R.id.content);
		final View layoutPicture = vm.findViewById(R.id.layout_picture);
		
		vm.setTextViewText(R.id.date, Util.stamp2simpleTime(story.time));
		tvCommend.setText(story.isCommend ? R.string.cancel_n : R.string.commend);
		vCommendCount.setSelected(story.isCommend);
		
		//处理图片画中游隐藏情况
		RelativeLayout.LayoutParams lpLayoutPicture = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// With blank text, the content view is hidden and the picture block sits directly under
		// the avatar with no margin; otherwise it sits 10 dip below the text.
		if(StringUtils.isBlank(story.content)){
			lpLayoutPicture.topMargin = 0;
			lpLayoutPicture.addRule(RelativeLayout.BELOW, android.R.id.icon);
			content.setVisibility(View.GONE);
		}else{
			lpLayoutPicture.topMargin = util.toIntDIP(10);
			lpLayoutPicture.addRule(RelativeLayout.BELOW, R.id.content);
			content.setText(story.content);
			content.setVisibility(View.VISIBLE);
		}
		layoutPicture.setLayoutParams(lpLayoutPicture);
		
		util.loadIcon(icon, story.user.profile_pic, R.drawable.ic_person, false);
		vm.setTextViewText(R.id.name, story.user.writer_name);

		am.new OnClickListener(icon){
			// Opens a profile dialog built from the writer's id and name.
			@Override public void onClick(View v) {
				PGObject user = new PGObject("id", story.user.writer);
				user.put("name", story.user.writer_name);
				new ProfileDialog(am.getActivity(), user).show();
			}
		};
		
		am.new OnClickListener(tvCommend){
			final Animation animScaleUpDown = AnimationUtils.loadAnimation(am.getBaseContext(), R.anim.scale_up_down);

			@Override public void onClick(View v) {
				// When the user id is zero, the sign-up and login screen opens instead of the
				// request being sent.
				if(Util.userId == 0){
					am.startActivity(SignupAndLogin.class);
					return;
				}

				//Send request
				util.new RequestTask() {//apiUrl(api to request): "", param1...(params of the api url)
					@Override protected void onResponse(JSONObject response) {
						// Reads the state from the PGObject keys rather than the fields. For
						// example, commendCount 5 with isCommended false becomes 6 and true, and
						// both the fields and the keys are then written, so the next tap toggles
						// back.
						int commendCount = story.getInt("commendCount");
						boolean isComplimented = !story.getBoolean("isCommended");
						
						commendCount += isComplimented ? 1 : -1;
						tvCommend.setText(isComplimented ? R.string.cancel_n : R.string.commend);
						tvCommendCount.setText(String.valueOf(commendCount));
						vCommendCount.setSelected(isComplimented);
						
						//添加点赞特效
						if(isComplimented) vCommendCount.startAnimation(animScaleUpDown);
						
						// The fields bind the row when it is drawn again.
						story.commendCount = commendCount;
						story.isCommend = isComplimented;
						story.put("commendCount", commendCount);
						story.put("isCommended", isComplimented);
					}

					@Override protected JSONObject request(String api) throws Throwable {
						Util.log(getClass(), "Recommend Adapter RequestTask request function ///////////////////////");
						String apiUrl = Util.getApiUrl(api);
						// Sends DELETE when the story is already commended and POST otherwise,
						// based on the key that onResponse flips.
						HttpUriRequest req = story.getBoolean("isCommended")?
							new HttpDelete(apiUrl) : new HttpPost(apiUrl);
						return util.executeForJSON(req);
					}
				}.execute("Post/", story.id, "/commenders");
			}
		};
		
		//显示底部评论、赞等信息
		vm.setViewVisibility(R.id.layout_bottom, View.VISIBLE);
		
		//处理动态中的图片信息
		ImageView pic = (ImageView) vm.findViewById(R.id.picture);
		View vVideo = vm.findViewById(R.id.play_video);
		pic.setAnimation(AnimationUtils.loadAnimation(am.getBaseContext(), android.R.anim.fade_in));

		String picUrl = null;
		int defaultIcon = 0;
		
		//贴纸
		if(story.sticker > 0) {
			layoutPicture.setVisibility(View.VISIBLE);
			vVideo.setVisibility(View.GONE);
			
			pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
			pic.setVisibility(View.VISIBLE);
			pic.setPadding(util.toIntDIP(25), util.toIntDIP(25), util.toIntDIP(25), util.toIntDIP(25));
			picUrl = story.stickerUrl;
		}else if(!StringUtils.isBlank(story.picture)){
			layoutPicture.setVisibility(View.VISIBLE);
			if(!StringUtils.isBlank(story.videoUrl)){
				vVideo.setVisibility(View.VISIBLE);
			}else{
				vVideo.setVisibility(View.GONE);
			}
			pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			pic.setVisibility(View.VISIBLE);
			pic.setPadding(0, 0, 0, 0);
			picUrl = story.picture;
			defaultIcon = R.drawable.bg_loading_picture;
		}else{
			layoutPicture.setVisibility(View.GONE);
			vVideo.setVisibility(View.GONE);
			pic.setVisibility(View.GONE);
			pic.setPadding(0, 0, 0, 0);
		}
		// Also runs when neither a sticker nor a picture exists, in which case picUrl is null.
		util.loadIcon(pic, picUrl, defaultIcon, false);
		
		//图片数量
		TextView picCount = (TextView) vm.findViewById(R.id.pictureCount);
		int pictureCount = story.getInt("picture_count");
		// The first picture is already shown, so 4 pictures display "+3"; 0 or 1 picture hides the
		// counter.
		if (pictureCount > 1) {
			String strPicCount = "+" + (pictureCount - 1);
			picCount.setText(strPicCount);
			picCount.setVisibility(View.VISIBLE);
		}else {
			picCount.setVisibility(View.GONE);
		}
		
		JSONArray commenders = story.commenders;
		// Header priority: commenders first, then a collected story, then a story posted on
		// someone else's page, and otherwise no header. With 5 commenders, the header shows the
		// first name and the number 4.
		if(commenders != null && commenders.length() > 0){
			vm.setViewVisibility(R.id.layout_top, View.VISIBLE);
			vm.setTextViewText(R.id.info2, "");
			JSONObject commender = commenders.optJSONObject(0);
			if(commenders.length() == 1){
				vm.setTextViewText(R.id.info, Html.fromHtml(am.getString(R.string.posting_commended_one_person, commender.optString("name"))));
			}else if(commenders.length() == 2){
				vm.setTextViewText(R.id.info, Html.fromHtml(am.getString(R.string.posting_commended_two_people, commender.optString("name"), commenders.optJSONObject(1).optString("name"))));
			}else if(commenders.length() >= 3){
				vm.setTextViewText(R.id.info, Html.fromHtml(am.getString(R.string.posting_commended_three_people_more, commender.optString("name"), commenders.length() - 1)));
			
			}
		}else if (story.type == syrinor.Util.TYPE_POSTING_COLLECTION){//type==16是收藏memory
			// Reached only when the commenders array is absent or empty.
			vm.setViewVisibility(R.id.layout_top, View.VISIBLE);
			vm.setTextViewText(R.id.info, R.string.collected_story);
			vm.setTextViewText(R.id.info2, "");
		}else if(story.user.owner != story.user.writer){
			vm.setViewVisibility(R.id.layout_top, View.VISIBLE);
			vm.setTextViewText(R.id.info, am.getString(R.string.story_a_posted_on_b, story.user.writer_name, story.user.owner_name));
			// A visibility of "connect all", in any letter case, shows the public label; anything
			// else shows private.
			vm.setTextViewText(R.id.info2, story.visibility.equalsIgnoreCase("connect all")? R.string.privacy_public : R.string.privacy_private);
		}else{
			vm.setViewVisibility(R.id.layout_top, View.GONE);
		}
			
		//若是同一消息，已处理，直接退出
		long messageId = convertView.getTag(R.id.message_id) == story ? story.id : -1;
		// Rebinding the same story object skips the count update, unless it is the one marked for
		// refresh. Clearing the mark lets that happen only once. A reload brings new objects, so
		// their counts are written.
		if(messageId == story.id){
			if(messageId == refreshingPostingId){//刷新时特殊处理，不能退出
				refreshingPostingId = -1;//只能处理一次
			}else{
				return convertView;
			}
		}
		//本次处理若处于首次，存入tag，用于下次判断重复处理
		else convertView.setTag(R.id.message_id, story);
		
		// Reached the first time a story binds to this row, or once after it is marked for
		// refresh.
		vm.setTextViewText(R.id.commend_count, String.valueOf(story.commendCount));
		vm.setTextViewText(R.id.comment_count, String.valueOf(story.commentCount));
		return convertView;
	}
}
