/*
 * Adapts a list of ConversationDataType items to rows of the conversation list, using one row
 * layout and a view holder stored in each row's tag. Callers set the items and the today and
 * yesterday date strings. getView compares those dates with the date part of each item's sort key
 * to pick a label. Each row shows the name, preview text, unread count, date and time, photo,
 * protocol icon and two icons derived from the last message status. The bitmaps and labels are
 * shared ones from ServiceNetworkMessaging.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

import java.util.List;

public final class ConversationListAdapter extends BaseAdapter {

	/**
	 * Holds the holder of the row being bound and is overwritten on each getView call, so it is
	 * only meaningful during that call.
	 */
	private ConversationListViewHolder holder;
	/**
	 * May be null, in which case getCount is 0 and getView fills nothing in.
	 */
	private List items;
	private String[] monthNames;
	/**
	 * Both dates start at 1980-01-01, so until the setters run, only items dated that day get the
	 * today label and none get the yesterday label.
	 */
	private String todayDate;
	private String yesterdayDate;
	/**
	 * Scratch value that getView reuses for the current row's date.
	 */
	private String itemDate;
	private int highlightColor;
	private int normalColor;

	public ConversationListAdapter(Context context) {
		Resources resources=context.getResources();
		monthNames=resources.getStringArray(R.array.MONTHS_STRING_ARRAY);
		highlightColor=resources.getColor(R.color.android_holo_blue_dark);
		normalColor=resources.getColor(R.color.android_holo_hint_foreground_light);
		todayDate="1980-01-01";
		yesterdayDate="1980-01-01";
	}

	public final void setTodayDate(String todayDate) {
		this.todayDate=todayDate;
	}
	
	public final void setItems(List items) {
		this.items=items;
	}
	
	public final void setYesterdayDate(String yesterdayDate) {
		this.yesterdayDate=yesterdayDate;
	}

	@Override
	public final int getCount() {
		return ( items == null ) ? 0 : items.size() ;
	}

	@Override
	public final Object getItem(int position) {
		return position;
	}

	@Override
	public final long getItemId(int position) {
		// The row id is the conversation's own id field rather than its position.
		return ((ConversationDataType)items.get(position)).id;
	}

	@Override
	public final int getItemViewType(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A new row inflates the layout and keeps its views in a holder set as the tag. A recycled
		// row takes the holder back from its tag.
		if (convertView == null) {
			convertView=LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_singleview_layout,parent, false);
			holder=new ConversationListViewHolder();
			holder.titleText=(TextView)convertView.findViewById(R.id.txtContactName);
			holder.bodyText=(TextView)convertView.findViewById(R.id.txtMessageText);
			holder.numberText=(TextView)convertView.findViewById(R.id.txtMessageNumber);
			holder.primaryInfo=(TextView)convertView.findViewById(R.id.txtInfoPrimary);
			holder.secondaryInfo=(TextView)convertView.findViewById(R.id.txtInfoSecondary);
			holder.photo=(ImageView)convertView.findViewById(R.id.imgContactPhoto);
			holder.peopleIcon=(ImageView)convertView.findViewById(R.id.imgContactInPeopleApp);
			holder.typeIcon=(ImageView)convertView.findViewById(R.id.imgMessageTypeIcon);
			holder.connectedPrimary=(ImageView)convertView.findViewById(R.id.imgIconAccountConnectedPrimary);
			holder.connectedSecondary=(ImageView)convertView.findViewById(R.id.imgIconAccountConnectedSecondary);
			convertView.setTag(holder);
		} else {
			holder=(ConversationListViewHolder)convertView.getTag();
		}
		if (items!=null) {
			ConversationDataType conversationItem=(ConversationDataType)items.get(position);
			// Only type 1 rows with linkedToContact[0] set are highlighted and get the people icon.
			// Every other case clears the icon so a recycled row does not keep it.
			if (conversationItem.type==1) {
				holder.titleText.setText(conversationItem.name);
				if (conversationItem.linkedToContact[0]) {
					holder.titleText.setTextColor(highlightColor);
					holder.peopleIcon.setImageBitmap(ServiceNetworkMessaging.peopleIcon);
				} else {
					holder.titleText.setTextColor(normalColor);
					holder.peopleIcon.setImageBitmap(null);
				}
			} else {
				holder.titleText.setText(conversationItem.name);
				holder.titleText.setTextColor(normalColor);
				holder.peopleIcon.setImageBitmap(null);
			}
			holder.bodyText.setText(conversationItem.title);
			if (conversationItem.unreadCount>0) {
				holder.numberText.setText("["+conversationItem.unreadCount+"]");
			} else {
				holder.numberText.setText(null);
			}
			// The date is the sort key text before the first ';'. It must hold the year in
			// characters 0 to 3, the month in 5 and 6, and the day in 8 and 9.
			itemDate=conversationItem.sortKey.substring(0, conversationItem.sortKey.indexOf(';'));
			if (todayDate.equals(itemDate)) {
				holder.primaryInfo.setText(ServiceNetworkMessaging.todayLabel);
			} else {
				if (yesterdayDate.equals(itemDate)) {
					holder.primaryInfo.setText(ServiceNetworkMessaging.yesterdayLabel);
				} else {
					// Other dates show the day digits and a month name. The month digits 01 to 12
					// index monthNames from 0, so month 03 with day 07 shows "07" followed by
					// monthNames[2].
					holder.primaryInfo.setText(conversationItem.sortKey.substring(8, 10)+" "+monthNames[Integer.valueOf(conversationItem.sortKey.substring(5, 7))-1]);
				}
			}
			// The time text runs from after the first ';' to the last ':'. For example, a time
			// part of 12:30:45 shows as 12:30.
			holder.secondaryInfo.setText(conversationItem.sortKey.substring(conversationItem.sortKey.indexOf(';')+1,conversationItem.sortKey.lastIndexOf(':')));
			if (conversationItem.photo!=null) {
				holder.photo.setImageBitmap(conversationItem.photo);
			} else {
				// Rows without a photo get the shared default image, which also replaces a photo
				// left on a recycled row.
				holder.photo.setImageBitmap(ServiceNetworkMessaging.defaultContactImage);
			}
			// status is used directly as an index, so it must be within the protocolIcons array.
			holder.typeIcon.setImageBitmap(ServiceNetworkMessaging.protocolIcons[conversationItem.status]);
			// Statuses 1, 3, 5, 7 and 9 show the outgoing image. Any other value shows the incoming
			// one.
			if (conversationItem.lastMessageStatus==1||conversationItem.lastMessageStatus==9||conversationItem.lastMessageStatus==7||conversationItem.lastMessageStatus==5||conversationItem.lastMessageStatus==3) {
				holder.connectedPrimary.setImageBitmap(ServiceNetworkMessaging.messageOutImage);
			} else {
				holder.connectedPrimary.setImageBitmap(ServiceNetworkMessaging.messageInImage);
			}
            // Unknown statuses clear the secondary icon so a recycled row does not keep a stale one.
            if (conversationItem.lastMessageStatus==1) {
            	holder.connectedSecondary.setImageBitmap(ServiceNetworkMessaging.editIcon);
            } else if (conversationItem.lastMessageStatus==7||conversationItem.lastMessageStatus==6) {
            	holder.connectedSecondary.setImageBitmap(ServiceNetworkMessaging.messageErrorImage);
            } else if (conversationItem.lastMessageStatus==5) {
            	holder.connectedSecondary.setImageBitmap(ServiceNetworkMessaging.messageOkImage);
            } else if (conversationItem.lastMessageStatus==2) {
            	holder.connectedSecondary.setImageBitmap(ServiceNetworkMessaging.messageDeliveredImage);
            } else if (conversationItem.lastMessageStatus==4) {
            	// Status 4 shows unread only while unread messages remain, and delivered otherwise.
            	if (conversationItem.unreadCount>0) {
            		holder.connectedSecondary.setImageBitmap(ServiceNetworkMessaging.messageUnreadImage);
            	} else {
            		holder.connectedSecondary.setImageBitmap(ServiceNetworkMessaging.messageDeliveredImage);
            	}
            } else if (conversationItem.lastMessageStatus==9||conversationItem.lastMessageStatus==8) {
            	holder.connectedSecondary.setImageBitmap(ServiceNetworkMessaging.messageRunningImage);
            } else {
            	holder.connectedSecondary.setImageBitmap(null);
            }
        }
		return convertView;
	}

	@Override
	public final int getViewTypeCount() {
		// A single view type matches getItemViewType, which always returns 0.
		return 1;
	}

}
