/*
 * Lets the user collect e-mails or ids into a list, send them all in one multipart POST as
 * invitations to the community whose id comes from the launching intent, and mark each row with
 * the server's answer. onCreate hands usersToInvite and inviteResults to the adapter, and both are
 * updated in place followed by notifyDataSetChanged. The add button feeds addUser, the send button
 * builds params with buildInviteParams and starts SendInvitesTask, and the task's onPostExecute
 * calls back into onInviteResult. After content, configuration or focus changes,
 * scheduleListResize recomputes the list height, clamped to the space left by the other views.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;


import app.adapter.InviteUsersAdapter;

import core.AppLog;
import app.core.Accounts;

import util.StringUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.animation.BundleUtils;
import app.animation.JsonUtils;
import app.animation.ListViewUtils;
import app.animation.MultipartWriter;
import app.animation.UserAgentHelper;
import app.animation.Logger;
import app.animation.ViewUtils;
import app.animation.BackgroundUtils;
import app.animation.ResourceUtils;
import app.animation.DisplayUtils;
import app.animation.ProgressUtils;
import app.animation.AsyncTaskBase;

import org.json.JSONObject;

public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements OnClickListener {

	/**
	 * Background POST of the invite params; it keeps a reference to the activity and delivers
	 * parsed results back to it only while BaseActivity.isAlive says the activity is still alive.
	 */
	public static class SendInvitesTask extends AsyncTaskBase {

		private InviteUsersToTalvovanCommunityActivity activity;
		private String url;
		private String errorText;
		private String statusText;
		private String token;
		private String communityTitle;
		private HashMap<String, String> requestParams;
		private HashMap<String, String> responseParams;

		public SendInvitesTask(InviteUsersToTalvovanCommunityActivity activity,
				String url, String token, String communityTitle, HashMap<String, String> requestParams) {

			// responseParams must start as an empty map, not null, because onPostExecute puts the
			// error key into it even when the request failed before any response was parsed.
			this.errorText = "";
			this.statusText = "";
			this.token = "";
			this.communityTitle = "";
			this.requestParams = new HashMap<String, String>();
			this.responseParams = new HashMap<String, String>();

			this.activity = activity;
			this.url = url;
			this.token = token;
			this.communityTitle = communityTitle;
			this.requestParams = requestParams;
		}

		/*
		 * The response holds either an "error" text or a "users" object, where every invited user maps to an object with a "result" flag
		 */
		public static HashMap<String, String> parseResponse(String response) {

			// The returned map is never null; it is empty for an unexpected format and keeps any
			// entries already added if parsing throws partway.
			HashMap<String, String> resultsMap = new HashMap<String, String>();

			try {
				JSONObject jsonObject = new JSONObject(response);

				// A non-empty "error" takes precedence, and the "users" object is then ignored
				// entirely.
				String errorText = JsonUtils.getString(jsonObject, "error", "");
				if(0 < errorText.length()) {

					resultsMap.put("error", errorText);

				} else if(jsonObject.has("users")) {

					JSONObject usersList = JsonUtils.getJsonObject(jsonObject, "users", null);
					if(null != usersList) {

						Iterator<String> iterator = usersList.keys();
						while(iterator.hasNext()) {

							String key = iterator.next();
							if(null != key) {

								JSONObject jsonResult = JsonUtils.getJsonObject(usersList, key, null);
								if(null != jsonResult) {

									String resultText = JsonUtils.getString(jsonResult, "result", "");
									String flagResultBool = "false";
									// Matching ignores case, so "result":"TRUE" becomes "true",
									// while "yes", "1" or a missing result all become "false".
									if(resultText.toLowerCase().equals("true")) flagResultBool = "true";

									resultsMap.put(key, flagResultBool.toLowerCase());
								}

							}

						}

					}

				} else Logger.warn("IUTBCA", "error format parseResponse()=" + response);

			} catch (Exception ex) {
				// Malformed JSON is logged, not rethrown, so the caller always receives a map.
				Logger.logException(ex);
				Logger.error("IUTBCA", "error except parseResponse()=" + response, ex);
			}


			return resultsMap;
		}

		@Override
		protected void onPreExecute() {
			errorText = "";
			statusText = "";
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// The token argument is shown as the progress text when it is non-empty; the finally
			// block hides progress whatever the outcome.
			if(null != token && 0 < token.length()) ProgressUtils.show(token);
			try {

				URL url2 = new URL(url);
				HttpURLConnection connection = (HttpURLConnection)url2.openConnection();
				UserAgentHelper.applyUserAgent(connection);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);

				// The current time in milliseconds makes the boundary differ for each request.
				String boundary = String.format("----bimv%siutbca%d", "1.11.77.1", System.currentTimeMillis());
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

				DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

				MultipartWriter.begin(dos, boundary);
				// The flag passed to writeField is false only for the first field actually
				// written; entries with a null name or value are skipped and do not flip it.
				boolean firstBoundary = false;

				for(Map.Entry<String, String> entry : requestParams.entrySet()) {

					String name = entry.getKey();
					String value = entry.getValue();

					if(null != name && null != value) {

						MultipartWriter.writeField(dos, boundary, name, StringUtils.prepareValue(value), firstBoundary);
						firstBoundary = true;
					}
				}
				MultipartWriter.finish(dos, boundary);

				int response_code = connection.getResponseCode();
				// Only HTTP 200 is read; any other code sets errorText, so onPostExecute reports a
				// connection error.
				if(HttpURLConnection.HTTP_OK == response_code) {

					String response = StringUtils.readStream(connection.getInputStream());

					// An empty body counts as a failure; otherwise responseParams is replaced by
					// the parsed map, which may itself be empty.
					if(response.length()!=0){

						responseParams  = parseResponse(response);

					} else {

						errorText = "Не удалось получить ответ";

						Logger.warn("IUTBCA", String.format("error changing name %s - response is empty, url=%s", communityTitle, url));
						Logger.disconnect(connection);
					}

				} else {

					errorText =  "Ошибка соединения с сервером";

					Logger.warn("IUTBCA", String.format("error inviting users to community %s code=%d url=%s",
							communityTitle, response_code, url));
					Logger.disconnect(connection);
				}

			} catch (Exception ex) {
				// Any exception, including a malformed URL or an IO failure, ends here and leaves
				// an errorText for onPostExecute to report.
				Logger.logException(ex);
				Logger.error("IUTBCA", String.format("exception inviting users to community %s url=%s",
						communityTitle, StringUtils.orDefault(url, "null")), ex);
				errorText = "Ошибка отправки" + Accounts.formatErrorDetail(" - не удалось сделать запрос на сервер");
			} finally {

				ProgressUtils.hide();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The error is stored under "own_post_error_key", which onInviteResult checks first;
			// for example a 500 response yields a map holding only that key, and the user gets a
			// toast.
			if(isActive()){
				if(0 < errorText.length()) responseParams.put("own_post_error_key", errorText);
				activity.onInviteResult(responseParams);
			}
		}

		@Override
		public boolean isActive() {

			return BaseActivity.isAlive(activity);
		}
	}


	@Override
	public void invalidateActionBar() {

		super.invalidateActionBar();

		this.setupToolbar("Пригласить в сообщество", true);

		this.applyActionBarStyle();
	}


	@Override
	public String getScreenName() {

		// communityId stays -1 when the launching intent lacked the id extra.
		return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", communityId);
	}


	// add user to list view
	public boolean addUser(String userName) {

		// Blank or null names are rejected and a false return keeps the typed text in the field.
		if(null == userName || 0 == userName.trim().length()) return false;

		final String trimmed = userName.trim();

		// Duplicates are detected after trimming with case-sensitive equals, so " bob " matches
		// "bob" but "Bob" does not; nothing is added before the adapter exists.
		if(usersToInvite.contains(trimmed)) return false;
		if(null == adapter) return false;



		runOnUi(this, new Runnable() {
			@Override public void run() {

				usersToInvite.add(trimmed);

				if(null != adapter) adapter.notifyDataSetChanged();
			}
		});

		// The list grows, so its height has to be recomputed.
		this.scheduleListResize();

		return true;
	}

	// apply invitation results to the users list
	public void onInviteResult(HashMap<String, String> resultsMap) {

		// A transport-level error only shows a toast and leaves the previous row marks untouched.
		String ownError = resultsMap.get("own_post_error_key");
		if(null != ownError) {

			Toast.makeText(this, ownError, Toast.LENGTH_LONG).show();
			return;
		}

		// A server-level error marks every user as failed.
		String error = resultsMap.get("error");
		boolean totalError = (null != error);
		if(totalError) Logger.warn("IUTBCA", "inviting users to community total error = " + error);

		final HashMap<String, String> results = new HashMap<String, String>();
		// Results are built for each user now in the list, not for each key in the response; with
		// list [a, b] and response {a:true}, a becomes "true" and b "false".
		for(int n = 0; n < usersToInvite.size(); ++n) {

			String user = usersToInvite.get(n);

			String resultBool = null;
			if(!totalError && null != (resultBool = resultsMap.get(user)) && resultBool.equals("true")) {

				results.put(user, "true");

			} else results.put(user, "false");
		}

		// The adapter reads inviteResults, so the map is swapped and the adapter notified together
		// in one UI runnable.
		runOnUi(this, new Runnable() {
			@Override public void run() {

				InviteUsersToTalvovanCommunityActivity.this.inviteResults.clear();
				InviteUsersToTalvovanCommunityActivity.this.inviteResults.putAll(results);

				if(null != InviteUsersToTalvovanCommunityActivity.this.adapter) {

					InviteUsersToTalvovanCommunityActivity.this.adapter.notifyDataSetChanged();
				}
			}
		});
	}


	//==============================================================================================
	// vars
	private Button sendButton;
	private Button closeButton;
	private ImageView addButton;

	private EditText userInfoEdit;

	private TextView captionText;

	/**
	 * Three quarters of the screen width, set in onCreate.
	 */
	private float captionWidth = 0.0f;
	private float screenWidth = 0.0f;

	private LinearLayout totalLayout;

	private ListView listView;

	private LinearLayout buttonsLayout;
	private LinearLayout enterLayout;

	/**
	 * A negative value means not yet computed; onConfigurationChanged resets it to -1 so the next
	 * call recomputes it.
	 */
	private int listMaxHeight = -1;

	private InviteUsersAdapter adapter;
	private int communityId = -1;

	private ArrayList<String> usersToInvite = new ArrayList<String>();
	private HashMap<String, String> inviteResults =  new HashMap<String, String>();

	private ArrayList<LinearLayout> rowLayouts = new ArrayList<LinearLayout>();


	//==============================================================================================
	// size related block
	public int getListMaxHeight() {

		// Computed once and cached as display height minus a landscape or portrait margin, the
		// on-screen top of totalLayout, and the natural heights of the entry row, the button row
		// and the caption. For example, height 1920, margin 180, top 210, and rows of 150, 120 and
		// 100 give 1160.
		if(listMaxHeight < 0) {

			Point pt_display = DisplayUtils.getDisplaySize(this);
			listMaxHeight = pt_display.y;
			listMaxHeight = pt_display.y - ViewUtils.dpToPx(pt_display.x > pt_display.y ? 40 : 60, this);

			if(null != totalLayout) {

				Rect rect = new Rect();
				// If totalLayout is not yet visible, no top offset is subtracted, and that larger
				// value stays cached.
				if(totalLayout.getGlobalVisibleRect(rect)) listMaxHeight -= rect.top;
			}

			if(null != enterLayout) {

				// UNSPECIFIED specs measure each view at its natural height, independent of the
				// current layout.
				enterLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

				int height = enterLayout.getMeasuredHeight();
				listMaxHeight -= enterLayout.getMeasuredHeight();
			}

			if(null != buttonsLayout) {

				buttonsLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

				int hValue = buttonsLayout.getMeasuredHeight();
				listMaxHeight -= buttonsLayout.getMeasuredHeight();
			}

			if(null != captionText) {

				captionText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

				int hValue = captionText.getMeasuredHeight();
				listMaxHeight -= captionText.getMeasuredHeight();
			}
		}

		return listMaxHeight;
	}

	public void scheduleListResize() {


		runOnUi(this, new Runnable() {
			@Override public void run() {

				if(null != listView) {

					// Posting through listView defers the resize until the list has processed
					// pending changes.
					listView.post(new Runnable() {
						@Override public void run() {

							InviteUsersToTalvovanCommunityActivity.this.updateListHeight();
						}
					});
				}
			}
		});
	}

	public void updateListHeight() {

		if(null == listView) return;

		int padding = ViewUtils.dpToPx(100.0f, this);
		int listTotalHeight = getListContentHeight(listView);
		int listMaxHeight = this.getListMaxHeight();
		// The content height is clamped to at least the 100 dp minimum and then to at most the
		// maximum, so the maximum wins when it is smaller; content of 40 px with a 300 px minimum
		// gives 300, and 2000 px with a maximum of 1160 gives 1160.
		int listHeight = listTotalHeight < padding ? padding : listTotalHeight;
		if(listHeight >= listMaxHeight) listHeight = listMaxHeight;

		// The cast requires the list's parent to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)listView.getLayoutParams();
		params.height = listHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}


	//==============================================================================================
	// button block

	public HashMap<String, String> buildInviteParams() {

		HashMap<String, String> requestParams =  new HashMap<String, String>();

		requestParams.put("to", String.valueOf(communityId));					// community to invite to

		requestParams.put("from", String.valueOf(Accounts.getCurrentUserId()));					// current user id that invites

		// preparing users param - in format [login1,login2,...]
		StringBuilder usersBuilder = new StringBuilder();
		for (int i = 0; i < usersToInvite.size(); i++) {

			// Users are joined with commas and no spaces, so ["a@x", "42"] becomes "a@x,42".
			if(i > 0) usersBuilder.append(",");

			String userName = usersToInvite.get(i);
			usersBuilder.append(userName);
		}

		// With an empty list "users" is left out and only two params remain, which onClick's size
		// check uses to refuse sending.
		if(0 < usersBuilder.length()) requestParams.put("users", usersBuilder.toString());

		return requestParams;
	}

	public void styleButton(Button button, String colorString) {

		if(null == button) return;
		if(null == colorString) return;

		button.setAllCaps(false);

		Drawable drawable = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
		if(null != drawable) {

			BackgroundUtils.setBackground(button, drawable);

			drawable = button.getBackground();
			// The background is copied and mutated before it is recoloured, so other users of the
			// same drawable resource keep their colour; the cast needs the resource to be a
			// GradientDrawable.
			Drawable newDrawable = drawable.getConstantState().newDrawable().mutate();
			((GradientDrawable)newDrawable).setColor(Color.parseColor(colorString));

			BackgroundUtils.setBackground(button, newDrawable);
		}

		button.setGravity(Gravity.CENTER);

		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		button.setTextColor(Color.parseColor("#FFFFFF"));
		button.setIncludeFontPadding(false);
		int padding = ViewUtils.dpToPx(10.0f, this);
		button.setPadding(padding, 0, padding, 0);
		// This is how the send and close buttons reach onClick; the add button registers its
		// listener directly in onCreate.
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		if(null == view) {
			return;
		}

		switch(view.getId()) {
		case R.id.talvovanInviteUsersBtnClose:

			this.finish();

			break;
		case R.id.talvovanInviteUsersBtnSend:

			String errorStr = null;

			// send post request
			String url = CreateTalvovanCommunityActivity.getCommunityActionKey(2); // invite users to community key url

			if(null == url || 0 == url.length()) {
				errorStr = "Нет ссылки для приглашения";
			} else {

				// prepare request url
				String token = AppLog.buildUrl(url);

				HashMap<String, String> requestParams = buildInviteParams();

				// Three params means "users" is present, so at least one user was added.
				if(requestParams.size() >= 3) {

					// Clearing the values view empties the map itself, so old marks vanish before
					// the new request.
					inviteResults.values().clear();

					runOnUi(this, new Runnable() {
						@Override public void run() {

							if(adapter != null) adapter.notifyDataSetChanged();
						}
					});


					// params are right - do request

					new SendInvitesTask(this, token, "Отправка приглашений", "sending invitations to " + String.valueOf(communityId), requestParams).execute();

				} else {

					errorStr = "Не хватает параметров";
				}
			}

			if(null != errorStr) Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();

			break;
		case R.id.talvovanInviteUsersBtnAdd:

			// Returning early on a rejected add keeps the typed text in the field.
			if(null == userInfoEdit) return;

			String userInfo = userInfoEdit.getText().toString();
			if(!addUser(userInfo)) return;

			userInfoEdit.setText("");

			break;
		}
	}


	//==============================================================================================
	// lifecycle block
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		listMaxHeight = -1;
		this.scheduleListResize();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// When focus is gained the window is laid out, so totalLayout's on-screen position is
		// available to the height calculation.
		if(hasFocus) this.scheduleListResize();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite_users_to_talvovan_community);

		// retrieving community id that we are going to modify
		Intent intent = this.getIntent();
		if(null != intent) {

			communityId = BundleUtils.getInt(intent, "community_id_param", -1);
		}

		screenWidth = ResourceUtils.getScreenSize().width;
		captionWidth = screenWidth * 0.75f;

		sendButton = (Button)findViewById(R.id.talvovanInviteUsersBtnSend);
		ViewUtils.applyStyle(sendButton);

		closeButton = (Button)findViewById(R.id.talvovanInviteUsersBtnClose);
		ViewUtils.applyStyle(closeButton);

		addButton = (ImageView)findViewById(R.id.talvovanInviteUsersBtnAdd);
		ViewUtils.applyStyle(addButton);
		addButton.setOnClickListener(this);

		userInfoEdit = (EditText)findViewById(R.id.talvovanInviteUsersUserInfo);
		ViewUtils.applyStyle(userInfoEdit);

		totalLayout = (LinearLayout)findViewById(R.id.talvovanInviteUsersTotatLayout);
		buttonsLayout = (LinearLayout)findViewById(R.id.talvovanInviteUsersButtonsLayout);
		enterLayout = (LinearLayout)findViewById(R.id.talvovanInviteUsersEnterLayout);

		captionText = (TextView)findViewById(R.id.talvovanInviteUsersCaptionText);
		ViewUtils.adjustTextSize(captionText, this, screenWidth);
		captionText.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на portal.example в список:");
		captionText.setTextColor(Color.parseColor("#000000"));

		styleButton(this.sendButton, "#00B300");
		styleButton(this.closeButton, "#BFBFBF");

		// Each row view carries its user string as its tag; the listener removes that user from
		// both the list and the results.
		adapter = new InviteUsersAdapter(this, usersToInvite, inviteResults,
				new OnClickListener() {

			@Override public void onClick(View v) {

				if(v != null) {

					final String userTag = (String)v.getTag();
					if(userTag != null) {

						runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
							@Override public void run() {

								if(usersToInvite.remove(userTag)) {

									inviteResults.remove(userTag);

									if(adapter != null) adapter.notifyDataSetChanged();
								}
							}
						});
					}
				}
			}
		});

		listView = (ListView)findViewById(R.id.talvovanInviteUsersListView);
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		listView.setScrollbarFadingEnabled(false);
		listView.setDivider(null);
		ListViewUtils.setup(listView, this, true);
		listView.setAdapter(adapter);

		// The initial resize runs once the first layout is queued, before any user has been added.
		this.scheduleListResize();
	}
}
