/*
 * Shows the connected clients in a RecyclerView, one row per ConnectedUser with its position
 * number, name, a lock icon and an optional speaker toggle. The holder's bind fills each row, and
 * partial updates arrive as a payload string that refreshes just one icon or colour. Tapping the
 * lock or speaker icon flips the user's flag, swaps the icon, informs ConnectedUserManager and
 * sends a 12-byte command through SessionManager on the ThreadPoolManager pool. Tapping the name
 * sends a kick command carrying the 8-byte client id. Every tap also restarts the float window's
 * auto-hide timer.
 */
package cn.synenia.jkf.connectedmanager;

import session.SessionManager;

import app.utils.AppConfig;
import app.utils.ByteUtils;
import app.utils.ThreadPoolManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.connectedmanager.enums.ClientMode;

import floatwindow2.ConnectedUserManager;
import floatwindow2.FloatWindowController;

import java.util.List;

import app.attrs.BaseApplication;
import app.attrs.ColorIds;
import app.attrs.DrawableIds;
import app.attrs.LayoutIds;
import app.attrs.ViewIds;

import mediaparser.VideoHeader;

public class ConnectedListAdapter extends RecyclerView.Adapter<ConnectedListAdapter.ConnectedListHolder> {
	private Context context;
	/**
	 * Taken from ConnectedUserManager at construction and replaceable through setUsers. Each bind
	 * reads it by position.
	 */
	private List<ConnectedUser> users;
	private SessionManager sessionManager;
	
	public ConnectedListAdapter(Context context) {
		super();
		this.context = context;
		this.users = ConnectedUserManager.getInstance(context).getUsers();
		this.sessionManager = SessionManager.getInstance();
	}

	public class ConnectedListHolder extends RecyclerView.ViewHolder {
		
		TextView nameView;
		ImageView lockView;
		ImageView speakerView;
		TextView indexView;
		
		public ConnectedListHolder(View itemView) {
			super(itemView);
			
			this.bindViews(itemView);
		}

		private void bindViews(View itemView) {
			
			indexView = itemView.findViewById(ViewIds.indexText);
			
			nameView = itemView.findViewById(ViewIds.nameText);
			
			lockView = itemView.findViewById(ViewIds.lockIcon);
			
			speakerView = itemView.findViewById(ViewIds.speakerIcon);
		}
		
		/**
		 * Returns early for a position past the end of the list instead of throwing.
		 */
		void bind(ConnectedListHolder holder, int position) {
			if (users.size() <= position) {
				return;
			}
			final ConnectedUser user = users.get(position);
			
			holder.nameView.setText(user.getName());
			// Shown numbers are one-based, so position 0 displays 1.
			holder.indexView.setText(String.valueOf(position + 1));
			
			// Sharing users and AirPlay clients get the yellow colour, and all others get gray.
			if(user.isShare()|| user.getClientMode() == ClientMode.AirPlay) {
				holder.nameView.setTextColor(ContextCompat.getColor(context, ColorIds.myYellow));
				holder.indexView.setTextColor(ContextCompat.getColor(context, ColorIds.myYellow));
			} else {
				holder.nameView.setTextColor(ContextCompat.getColor(context, ColorIds.grayText));
				holder.indexView.setTextColor(ContextCompat.getColor(context, ColorIds.grayText));
			}
			
			// The speaker toggle is shown for suitable client modes or when the box's header is new enough
			VideoHeader videoHeader = BaseApplication.videoHeader;
			if (AppConfig.isPhoneMode(user.getClientMode()) || (videoHeader != null && videoHeader.getTimescale()  > 74)) {
				holder.speakerView.setVisibility(View.VISIBLE);
				if(user.isSpeaker()) {
					holder.speakerView.setImageResource(DrawableIds.my_radio_cb_checked);
				} else {
					holder.speakerView.setImageResource(DrawableIds.my_radio_cb);
				}
				
				// Listeners are set on every full bind because the holder is recycled and each
				// lambda captures the user of the current row.
				holder.speakerView.setOnClickListener(view -> {
					
					FloatWindowController.getInstance(context).scheduleAutoHide();
					if(user.isSpeaker()) {
						user.setSpeaker(false);
						holder.speakerView.setImageResource(DrawableIds.my_radio_cb);
						setClientSpeaker(user.getClient(), false);
						// ConnectedUserManager receives -1 when the speaker is cleared and the
						// client id when it is set.
						ConnectedUserManager.getInstance(context).updateSpeaker(-1);
					} else {
						user.setSpeaker(true);
						holder.speakerView.setImageResource(DrawableIds.my_radio_cb_checked);
						setClientSpeaker(user.getClient(), true);
						ConnectedUserManager.getInstance(context).updateSpeaker(user.getClient());
					}
				});
			} else {
				// GONE removes the icon from layout, so rows without a speaker toggle take no
				// space for it.
				holder.speakerView.setVisibility(View.GONE);
			}
			
			if(user.isLock()) {
				holder.lockView.setImageResource(DrawableIds.pin);
			}else {
				holder.lockView.setImageResource(DrawableIds.unpin);
			}
			
			// Same toggle pattern as the speaker: local flag and icon first, then the manager (-1
			// to clear) and the remote lock command.
			holder.lockView.setOnClickListener(view -> {
				FloatWindowController.getInstance(context).scheduleAutoHide();
				
				if(user.isLock()) {
					user.setLock(false);
					holder.lockView.setImageResource(DrawableIds.unpin);
					ConnectedUserManager.getInstance(context).updateLock(-1);
					setClientLock(user.getClient(), false);
				}else {
					user.setLock(true);
					holder.lockView.setImageResource(DrawableIds.pin);
					ConnectedUserManager.getInstance(context).updateLock(user.getClient());
					setClientLock(user.getClient(), true);
				}
			});
			
			holder.nameView.setOnClickListener(view -> {
				FloatWindowController.getInstance(context).scheduleAutoHide();
				
				// The kick goes out on the thread pool, and the row is not removed here.
				kickClient(user.getClient());
			});
			
		}
	}

	@Override
	public int getItemCount() {
		return users.size();
	}
	
	@Override
	public void onBindViewHolder(ConnectedListHolder holder, int position) {
		holder.bind(holder, position);
	}

	@Override
	public void onBindViewHolder(ConnectedListHolder holder, int position, List<Object> payloads) {

		// Same bounds check as bind, done before any payload handling.
		if (users.size() <= position) {
			return;
		}

		// No payload means a full rebind through the two-argument overload.
		if (payloads.isEmpty()) {
			onBindViewHolder(holder, position);
		} else {

			// Only the first payload is examined, and unknown types leave the row unchanged.
			String type = String.valueOf(payloads.get(0));

			switch (type) {

				case "lock_change":

					final ConnectedUser lockUser = users.get(position);

					if (lockUser.isLock()) {
						holder.lockView.setImageResource(DrawableIds.pin);
					} else {
						holder.lockView.setImageResource(DrawableIds.unpin);
					}

					break;
				case "share_change":

					// As in the full bind, AirPlay clients keep the sharing colour.
					final ConnectedUser shareUser = users.get(position);

					if (shareUser.isShare() || shareUser.getClientMode() == ClientMode.AirPlay) {
						holder.nameView.setTextColor(ContextCompat.getColor(context, ColorIds.myYellow));
						holder.indexView.setTextColor(ContextCompat.getColor(context, ColorIds.myYellow));
					} else {
						holder.nameView.setTextColor(ContextCompat.getColor(context, ColorIds.grayText));
						holder.indexView.setTextColor(ContextCompat.getColor(context, ColorIds.grayText));
					}

					break;
				case "speaker_change":

					final ConnectedUser speakerUser = users.get(position);

					if (speakerUser.isSpeaker()) {
						holder.speakerView.setImageResource(DrawableIds.my_radio_cb_checked);
					} else {
						holder.speakerView.setImageResource(DrawableIds.my_radio_cb);
					}

					break;
				default:
					break;
			}
		}
	}

	@Override
	public ConnectedListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		View view = LayoutInflater.from(context).inflate(LayoutIds.connected_user_recycler_layout_item,parent,false);
		return new ConnectedListHolder(view);
	}
	
	
	/**
	 * The payload is the client id as 8 big-endian bytes, sent under command 0x1010.
	 */
	private void sendKick(long client) {
		byte[] buffer = new byte[8];
		ByteUtils.writeLongBigEndian(client, buffer, 0);
		this.sessionManager.sendMessage(0x1010, buffer, 0, 8);
	}
	
	/**
	 * Runs sendKick on the shared pool so the click handler, which runs on the main thread, does
	 * not block on the send.
	 */
	public void kickClient(long client) {
		ThreadPoolManager.getInstance().execute(
				() -> {
					sendKick(client);
				});
	}
	
	/**
	 * Builds 12 bytes: the client id big-endian at offsets 0 to 7, then a big-endian int at 8 to
	 * 11 that is 1 for locked and 0 for unlocked.
	 */
	private void sendClientLock(long clientId, boolean lock) {
		byte[] buffer = new byte[12];
		ByteUtils.writeLongBigEndian(clientId, buffer, 0);
		
		if(lock) {
			ByteUtils.writeBigEndianInt(1, buffer, 8);
		} else {
			ByteUtils.writeBigEndianInt(0, buffer, 8);
		}
		
		this.sessionManager.sendMessage(0x1011, buffer, 0, buffer.length);
	}
	
	public void setClientLock(long clientId, boolean lock) {
		ThreadPoolManager.getInstance().execute(
				() -> {
					sendClientLock(clientId, lock);
				});
	}
	
	/**
	 * Same 12-byte layout as sendClientLock under command 0x1012.
	 */
	private void sendClientSpeaker(long clientId, boolean speaker) {
		byte[] buffer = new byte[12];
		ByteUtils.writeLongBigEndian(clientId, buffer, 0);
		
		if(speaker) {
			ByteUtils.writeBigEndianInt(1, buffer, 8);
		} else {
			ByteUtils.writeBigEndianInt(0, buffer, 8);
		}
		
		this.sessionManager.sendMessage(0x1012, buffer, 0, buffer.length);
	}
	
	public void setClientSpeaker(long clientId, boolean speaker) {
		ThreadPoolManager.getInstance().execute(
				() -> {
					sendClientSpeaker(clientId, speaker);
				});
	}
	
	/**
	 * Only swaps the reference. The caller must notify the adapter for the list to redraw.
	 */
	public void setUsers(List<ConnectedUser> users) {
		this.users = users;
	}
}
