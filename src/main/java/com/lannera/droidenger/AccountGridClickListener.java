package com.lannera.droidenger;

import android.content.Intent;
import android.view.View;

import com.lannera.droidengerlite.R;

 /*
  * Listens for single and multiple clicks for grid view pages of this fragment.
  */
 final class AccountGridClickListener implements com.jess.ui.TwoWayAdapterView.OnItemClickListener {
   // The containing fragment:
   final ContactsAccountFragment fragment;  
   
   
   
   // ------------------------------------------------------------------------------------
   // CONSTRUCTOR ------------------------------------------------------------------------
   // ------------------------------------------------------------------------------------
   /*
    * Keeps the fragment this listener belongs to:
    */
   AccountGridClickListener(final ContactsAccountFragment parentFragment) {
     fragment = parentFragment;
   }   
   
   
   
   // ------------------------------------------------------------------------------------
   // METHODS ----------------------------------------------------------------------------
   // ------------------------------------------------------------------------------------    
   /*
    * Single tap: while multiple selection is on, toggles the item's selection;
    * otherwise opens a chat with the tapped contact.
    */
   @Override
   public final void onItemClick(final View view, final int position) {
     // While the multiple-selection toggle is checked, a tap only
     // changes the selection and opens no chat.
     if (fragment.views.selectionToggle.isChecked()) {
       // Always select the item but don't send any message yet (while selection is on):
       ContactViewHolder holder = (ContactViewHolder) view.getTag();
       // Toggle the selection for this single item:
       if (fragment.adapter.toggleSelection((int)
       fragment.adapter.getItemId(position))) {
         // A blue border marks a selected item; the dialog background colour clears the mark.
         holder.sideTop.
         setBackgroundResource(R.color.android_holo_blue_bright);
         holder.sideLeft.
         setBackgroundResource(R.color.android_holo_blue_bright);
         holder.sideRight.
         setBackgroundResource(R.color.android_holo_blue_bright);
         holder.sideBottom.
         setBackgroundResource(R.color.android_holo_blue_bright);
       } else {
         holder.sideTop.
         setBackgroundResource(R.color.android_holo_light_dialog_background);
         holder.sideLeft.
         setBackgroundResource(R.color.android_holo_light_dialog_background);
         holder.sideRight.
         setBackgroundResource(R.color.android_holo_light_dialog_background);
         holder.sideBottom.
         setBackgroundResource(R.color.android_holo_light_dialog_background);
       }
       // Update selected:
       if (fragment.adapter.getSelectedCount() > 0) {
         fragment.views.countButton.setEnabled(true);
       } else {
         fragment.views.countButton.setEnabled(false);
       }        
       fragment.views.countButton.setText(Integer.
           toString(fragment.adapter.getSelectedCount()));
     } else {
       // Send a single message to the selected account:
       AccountType[] recipients = new AccountType[1];
       // buildChatIntent takes an array, so the tapped contact is wrapped alone.
       recipients[0] = (AccountType) fragment.adapter.getItem(position);
       ((ContactsAccountActivity) fragment.getActivity()).
       refreshPagePresence(fragment.index);
       Intent intent = ((ContactsAccountActivity)
       fragment.getActivity()).buildChatIntent(recipients);
       // The chat opens with request code 1, after the presence of the page's account has been
       // refreshed.
       fragment.getActivity().
       startActivityForResult(intent, 1);      
     }
   }    
 }
