/*
 * Hosts a single chat conversation by adding a ChatFragment for the contact given in the intent
 * and routing pushed stream events to it. While in the foreground it registers itself with Auth
 * and ChatStreamHandler and opens the persistent "stream-chat" connection; onPause undoes both.
 * The fragment announces itself through onListening. From then on, incoming messages and send
 * failures are handed to it on the UI thread.
 */
package com.ralvatia.zymo.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.chat.data.ChatMessage;
import com.ralvatia.zymo.invocations.ChatStreamHandler;

import java.util.Date;
import java.util.List;

public class Chat extends GenericFragmentActivity implements ChatFragment.OnChatInteractionListener, Auth.PersistentConnectionStateListener, ChatStreamHandler.EventHandler
{
	/**
	 * Intent extra holding the contact passed to ChatFragment.newInstance; CONTACT_DISPLAY holds
	 * the action-bar title.
	 */
	public static final String CONTACT = "contact";
	public static final String CONTACT_DISPLAY = "contact_display";
	public static final String PREFS = "com.ralvatia.zymo.chat_prefs";
	public static final String PREFS_LAST_UPDATE = "last_update";
	public static final String PREFS_STATE = "state";
	public static final String PREFS_TEXT = "text";

	private static final String TAG_CHAT = "chat";

	private ChatFragment attachedChat = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		String contact = getIntent().getStringExtra(CONTACT);
		String contactDisplay = getIntent().getStringExtra(CONTACT_DISPLAY);
		getSupportActionBar().setTitle(contactDisplay);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		// On recreation the fragment manager restores the tagged fragment, so a new one is added
		// only when none exists and two chats are never stacked.
		Fragment chat = fm.findFragmentByTag(TAG_CHAT);
		if (chat == null)
		{
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.container, ChatFragment.newInstance(contact), TAG_CHAT);
			ft.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Up navigation opens the chat section through Navigator instead of the default
			// handling.
			Navigator.navigateToActivity(this, "::section::chat");
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	protected void onResume()
	{
		super.onResume();
		Auth auth = Auth.getInstance(this);
		// Registration comes before connecting, so events that arrive as soon as the connection
		// opens find this handler.
		auth.setPersistentConnectionStateListener(this);
		ChatStreamHandler.addHandler(this);
		auth.establishPersistentConnection("stream-chat"); //TODO find a way to use the constants
	}
	
	protected void onPause()
	{
		super.onPause();
		Auth auth = Auth.getInstance(this);
		// The handler and the persistent connection are held only while this activity is in the
		// foreground.
		ChatStreamHandler.removeHandler(this);
		auth.disconnectPersistentConnection();
	}

	@Override
	public void addLoader()
	{
		// Delegates to the base activity's loader counter, which the fragment drives through the
		// interaction listener.
		super.getLoaderCounter().addLoader();
	}

	@Override
	public void delLoader()
	{
		super.getLoaderCounter().delLoader();
	}

	@Override
	public void onListening(final ChatFragment attachedChat)
	{
		// Until the fragment calls this, pushed messages and failures are dropped because
		// attachedChat is null.
		this.attachedChat = attachedChat;
	}

	@Override
	public void onChatMessage(final List<ChatMessage> messages)
	{
		final ChatFragment chat = attachedChat; //copy it, attachedChat can be reset meanwhile
		if (chat != null)
		{
			// The fragment call runs on the UI thread, whatever thread delivered the stream event.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					chat.onPushedMessages(Chat.this, messages);
				}
			});
		}
	}

	@Override
	public void onSendChatFailed(final String contact, final Date timestamp)
	{
		final ChatFragment chat = attachedChat; //copy it, attachedChat can be reset meanwhile
		if (chat != null)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					chat.onMessageFailed(Chat.this, contact, timestamp);
				}
			});
		}
	}
	
	@Override
	protected String getNavigationId()
	{
		return "::section::chat";
	}

	@Override
	protected boolean drawerReplacesBack()
	{
		return false;
	}
	
	@Override
	public void persistentConnectionStateChanged(boolean connected)
	{
		//TODO do something useful here
	}
}
